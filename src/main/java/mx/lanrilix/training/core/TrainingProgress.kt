package mx.lanrilix.training.core

/**
 * scorePercent reaches 100 only when complete is true.
 */
data class TrainingProgress(
    val distance: GoalProgress,
    val ascent: GoalProgress,
    val descent: GoalProgress,
    val scoreFraction: Double,
    val scorePercent: Int,
    val limitingDimension: TrainingDimension?,
    val complete: Boolean,
)
