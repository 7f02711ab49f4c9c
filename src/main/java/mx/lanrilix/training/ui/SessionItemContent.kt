package mx.lanrilix.training.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import mx.lanrilix.training.core.TrainingSession

internal class SessionItemContent(
  private val items: List<TrainingSession>,
  private val onSelect: (TrainingSession) -> Unit,
  private val onShare: (TrainingSession) -> Unit,
  private val deleting: MutableState<TrainingSession?>,
) {
  @Composable
  fun LazyItemScope.invoke(index: Int) {
    // The index must lie within items, or this throws.
    val session = items[index]
    // Each callback captures this item's session, so a click acts on that session and not on
    // whatever later fills the index.
    HistoryActivityCard(
      session = session,
      onClick = { onSelect(session) },
      onShare = { onShare(session) },
      onDelete = { deleting.value = session },
    )
  }
}
