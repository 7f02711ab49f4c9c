/*
 * Bundles per-dimension goal progress with the combined score, and picks a target's best finished
 * session from history.
 */
package mx.lanrilix.training.core

data class TrainingProgress(
    val distance: GoalProgress,
    val ascent: GoalProgress,
    val descent: GoalProgress,
    val scoreFraction: Double,
    val scorePercent: Int,
    val limitingDimension: TrainingDimension?,
    val complete: Boolean,
)

/**
 * Considers only FINISHED sessions for this target, converting metres to kilometres; returns null
 * when none match, and on a tie the first session wins.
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
