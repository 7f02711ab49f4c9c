package mx.lanrilix.training.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import mx.lanrilix.training.core.TrainingMode
import mx.lanrilix.training.core.TrainingSession
import mx.lanrilix.training.core.TrainingTarget
import mx.lanrilix.training.core.bestProgress

/**
 * Best progress is computed only from ROUTE-mode sessions, so other modes never count. The history
 * is filtered again for every composed item.
 */
private class ExperienceItemContent(private val items: List<TrainingTarget>, private val history: List<TrainingSession>, private val onSelect: (TrainingTarget)->Unit): (LazyItemScope, Int)->Unit { @Composable override fun invoke(scope: LazyItemScope, index: Int) { val target=items[index]; TargetCard(target, target.bestProgress(history.filter { it.mode==TrainingMode.ROUTE }),{ onSelect(target) }) } }
