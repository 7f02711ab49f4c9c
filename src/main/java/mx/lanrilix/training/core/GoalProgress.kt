package mx.lanrilix.training.core

/**
 * One goal of a session: a goal is required only when its target is positive. fraction is not
 * capped at 1, and remaining is 0.0 once the actual value reaches the target.
 */
data class GoalProgress(val actual: Double, val target: Double) {
    val required: Boolean get() = target.isFinite() && target > 0.0

    val fraction: Double get() = if (required) actual.coerceAtLeast(0.0) / target else 0.0

    val remaining: Double get() = if (required) (target - actual).coerceAtLeast(0.0) else 0.0
}
