package mx.lanrilix.training.ui

/**
 * Throws NullPointerException when invoked if experience is null.
 */
private class SelectExperienceAction(private val onSelectExperience: (String)->Unit, private val experience: String?): ()->Unit { override fun invoke() = onSelectExperience(experience!!) }
