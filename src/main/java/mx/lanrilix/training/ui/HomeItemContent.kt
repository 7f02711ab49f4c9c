package mx.lanrilix.training.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import mx.lanrilix.training.core.TrainingTarget

/**
 * A blank experience name is passed on as "Entrenamiento", so the callback never receives a blank
 * string.
 */
private class HomeItemContent(private val items: List<TrainingTarget>, private val onSelectExperience: (String)->Unit): (LazyItemScope, Int)->Unit { @Composable override fun invoke(scope: LazyItemScope, index: Int) { val target=items[index]; AchievementCard(target) { onSelectExperience(target.experience.ifBlank { "Entrenamiento" }) } } }
