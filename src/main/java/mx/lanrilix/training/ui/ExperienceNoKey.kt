package mx.lanrilix.training.ui

/**
 * Key selector that always returns null, giving items no explicit key.
 */
private object ExperienceNoKey : (Any) -> Nothing? { override fun invoke(item: Any) = null }
