package mx.lanrilix.training.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import mx.lanrilix.training.core.TrainingMode
import mx.lanrilix.training.core.TrainingSession
import mx.lanrilix.training.core.comparisonPercent

/**
 * Historial agrupado: filtro jornadas/libre y, por grupo, una fila con su nombre, cantidad de
 * sesiones y flecha; al tocarla despliega sus actividades, cada una abrible, compartible y
 * eliminable. Un grupo desplegado vacío ("") significa que ninguno está abierto.
 */
private fun LazyListScope.sessionHistoryContent(
    sessionsByDay: Map<String, List<TrainingSession>>,
    showFree: MutableState<Boolean>,
    selectedDay: MutableState<String>,
    onSelect: (TrainingSession) -> Unit,
    onShare: (TrainingSession) -> Unit,
    pendingDelete: MutableState<TrainingSession?>,
) {
    item { Text("Historial", color = Color.White, fontWeight = FontWeight.Bold) }
    item {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Each filter chip also collapses any open group by resetting selectedDay to "".
            FilterChip(
                selected = !showFree.value,
                onClick = {
                    showFree.value = false
                    selectedDay.value = ""
                },
                label = { Text("Jornadas") },
            )
            FilterChip(
                selected = showFree.value,
                onClick = {
                    showFree.value = true
                    selectedDay.value = ""
                },
                label = { Text("Libre") },
            )
        }
    }
    // The header and chips stay visible when there are no groups, so the other filter can still be
    // chosen.
    if (sessionsByDay.isEmpty()) {
        item { Text("Sin sesiones", color = VnMuted) }
    }
    sessionsByDay.forEach { (day, sessions) ->
        item(key = "group-$day") {
            Card(
                onClick = { selectedDay.value = if (selectedDay.value == day) "" else day },
                colors = CardDefaults.cardColors(containerColor = VnInkDark),
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // weight(1f) takes the free width, which pushes the count and arrow to the end
                    // of the row.
                    Text(day, color = Color.White, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                    Text("${sessions.size}", color = VnAccent)
                    Icon(
                        if (selectedDay.value == day) Icons.Default.KeyboardArrowUp else Icons.Default.KeyboardArrowDown,
                        contentDescription = if (selectedDay.value == day) "Contraer" else "Expandir",
                        modifier = Modifier.size(24.dp),
                        tint = VnAccent,
                    )
                }
            }
        }
        // Only one group can equal selectedDay, so session keys need to be unique only within that
        // group and must differ from the "group-" keys. A repeated key makes the lazy list throw.
        if (selectedDay.value == day) {
            items(sessions, key = { it.id }) { session ->
                HistoryActivityCard(
                    session = session,
                    onSelect = { onSelect(session) },
                    onShare = { onShare(session) },
                    onDelete = { pendingDelete.value = session },
                )
            }
        }
    }
}

/**
 * Una actividad del historial: al tocarla se selecciona; también se puede compartir o eliminar.
 * Las sesiones libres muestran su porcentaje de comparación cuando lo hay.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun HistoryActivityCard(
    session: TrainingSession,
    onSelect: () -> Unit,
    onShare: () -> Unit,
    onDelete: () -> Unit,
) {
    val isFree = session.mode == TrainingMode.FREE
    val comparison = comparisonPercent(session)
    Card(
        onClick = onSelect,
        shape = SportCardShape,
        colors = CardDefaults.cardColors(containerColor = Color.White),
        border = BorderStroke(1.dp, VnLine),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Column(Modifier.weight(1f)) {
                Text(
                    if (isFree) "Entrenamiento libre" else "Jornada",
                    color = VnInk,
                    fontWeight = FontWeight.Bold,
                )
                // A null comparison, or any non-free session, shows no percentage line.
                if (isFree && comparison != null) {
                    // Zero and positive values get an explicit plus sign, and negative values keep
                    // their own sign. For example, 12 shows "+12%", 0 shows "+0%" and -5 shows
                    // "-5%".
                    Text("${if (comparison >= 0) "+$comparison" else "$comparison"}%", color = VnMuted)
                }
            }
            // The icon handles its own tap, so sharing does not also select the card.
            Icon(Icons.Default.Share, contentDescription = "Compartir", tint = VnAccent,
                modifier = Modifier.combinedClickable(onClick = onShare))
            // Delete only stores the session in pendingDelete, and nothing is removed here.
            Icon(Icons.Default.Delete, contentDescription = "Eliminar", tint = VnMuted,
                modifier = Modifier.combinedClickable(onClick = onDelete))
        }
    }
}
