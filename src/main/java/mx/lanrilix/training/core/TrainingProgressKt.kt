@file:JvmName("TrainingProgressKt")

package mx.lanrilix.training.core

/**
 * Returns null when no finished session matches this target; otherwise the highest-scoring one,
 * first on ties.
 */
fun TrainingTarget.bestProgress(history: List<TrainingSession>): TrainingProgress? = history
    .asSequence()
    .filter { it.status == SessionStatus.FINISHED && it.targetId == id }
    .map {
        TrainingProgressCalculator.calculate(
            it.distanceM / 1_000,
            distanceKm,
            it.elevationGainM,
            elevationGainM,
            it.elevationLossM,
            elevationLossM,
        )
    }
    .maxByOrNull { it.scoreFraction }
