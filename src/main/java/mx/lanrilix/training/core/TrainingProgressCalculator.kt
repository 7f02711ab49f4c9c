/*
 * Combines achieved and target values into GoalProgress per dimension and averages the required
 * ones into a score; the session overload converts metres to kilometres.
 */
package mx.lanrilix.training.core

import kotlin.math.floor

object TrainingProgressCalculator {
    fun calculate(session: TrainingSession): TrainingProgress = calculate(
        session.distanceM / 1_000, session.targetDistanceKm,
        session.elevationGainM, session.targetGainM,
        session.elevationLossM, session.targetLossM,
    )

    fun calculate(distanceKm: Double, targetDistanceKm: Double, ascentM: Double, targetAscentM: Double, descentM: Double, targetDescentM: Double): TrainingProgress {
        val distance = GoalProgress(distanceKm, targetDistanceKm)
        val ascent = GoalProgress(ascentM, targetAscentM)
        val descent = GoalProgress(descentM, targetDescentM)
        // Descent is tracked but does not count toward the score.
        val required = listOf(TrainingDimension.DISTANCE to distance, TrainingDimension.ASCENT to ascent)
            .filter { it.second.required }
        // Example: a distance fraction of 0.8 and an ascent fraction of 0.5 give a score of 0.65;
        // with no required goals the score is 0.
        val score = if (required.isEmpty()) 0.0 else required.sumOf { it.second.fraction } / required.size
        val complete = required.isNotEmpty() && required.all { it.second.remaining == 0.0 }
        // Percent is floored and held at 99 or below until every required goal has nothing
        // remaining, so 0.999 shows 99.
        val percent = if (complete) 100 else floor(score * 100).toInt().coerceIn(0, 99)
        // The limiting dimension is the unfinished required goal with the lowest fraction, or null
        // when all are done.
        val limiting = required.filter { it.second.remaining > 0 }.minByOrNull { it.second.fraction }?.first
        return TrainingProgress(distance, ascent, descent, score, percent, limiting, complete)
    }
}
