/*
 * Scores how closely a recorded session matches stored training targets. similarity turns two
 * numbers into a closeness from 0 to 1. closest applies it to the distance and elevation gain of
 * each valid target and keeps the top-ranked match. elevationCompletion turns elevation into a
 * floored percentage, and comparisonPercent delegates to TrainingProgressCalculator.
 */
package mx.lanrilix.training.core

import kotlin.math.abs
import kotlin.math.floor

object FreeTraining {
    fun similarity(actual: Double, target: Double): Double {
        if (!actual.isFinite() || !target.isFinite()) return 0.0
        if (actual == target) return 1.0
        // The 1.0 floor stops tiny values from exaggerating gaps: actual 0.2 against target 0.5
        // gives 1 − 0.3 = 0.7, while 9 against 10 gives 0.9.
        val denominator = maxOf(abs(actual), abs(target), 1.0)
        return (1.0 - abs(actual - target) / denominator).coerceIn(0.0, 1.0)
    }

    /** Selects the route most similar to the session by distance and elevation gain, ties broken by id. */
    fun closest(session: TrainingSession, targets: List<TrainingTarget>): RouteMatch? {
        // Sessions without points or without a positive finite distance get no match.
        if (!session.distanceM.isFinite() || session.distanceM <= 0.0 || session.pointCount == 0) return null
        return targets.filter {
            it.distanceKm.isFinite() && it.distanceKm > 0.0 &&
                it.elevationGainM.isFinite() && it.elevationGainM >= 0.0
        }.map { target ->
            val distance = similarity(session.distanceM / 1000.0, target.distanceKm)
            val elevation = similarity(session.elevationGainM, target.elevationGainM)
            val completion = TrainingProgressCalculator.calculate(
                session.distanceM / 1000.0, target.distanceKm,
                session.elevationGainM, target.elevationGainM,
                session.elevationLossM, target.elevationLossM
            ).scorePercent
            // Ranking uses only the mean of the two similarities, so 0.9 and 0.7 give 0.8;
            // completion is carried along but does not affect order.
            RouteMatch(target, completion, if (target.elevationGainM > 0) 2 else 1, (distance + elevation) / 2.0)
        }.sortedWith(
            compareByDescending<RouteMatch> { it.score }
                .thenBy { it.target.id }
        ).firstOrNull()
    }

    /**
     * Actual 45 m against a 60 m target gives 75; a target at or below zero that is not reached
     * falls back to similarity.
     */
    fun elevationCompletion(actual: Double?, target: Double?): Int? =
        if (actual == null || target == null || !actual.isFinite() || !target.isFinite()) null
        else if (actual >= target) 100 else if (target <= 0.0) floor(similarity(actual, target) * 100.0).toInt()
        else floor((actual / target).coerceIn(0.0, 1.0) * 100.0).toInt()
}

/**
 * Returns null only for a free-mode session whose similarityPercent is null.
 */
fun TrainingSession.comparisonPercent(): Int? =
    when {
        mode != TrainingMode.FREE || similarityPercent != null ->
            TrainingProgressCalculator.calculate(this).scorePercent
        else -> null
    }
