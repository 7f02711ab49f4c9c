/*
 * Draws one experience card per lazy-list position, taking the entry at that index and passing
 * taps to onSelectExperience with the entry's key.
 */
package mx.lanrilix.training.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class ExperienceItemContent(
    private val items: List<Map.Entry<String, List<String>>>,
    private val onSelectExperience: (String) -> Unit,
) {
    @Composable
    fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must lie within items, or this lookup throws.
        val entry = items[index]
        val experience = entry.key
        val levels = entry.value
        // Keyed on callback and experience, so the card gets the same lambda across recompositions
        // until either changes.
        val onClick = remember(onSelectExperience, experience) {
            { onSelectExperience(experience) }
        }
        ExperienceCard(
            experience = experience,
            levels = levels,
            onClick = onClick,
        )
    }
}
