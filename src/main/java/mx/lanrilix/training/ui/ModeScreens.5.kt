package mx.lanrilix.training.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import mx.lanrilix.training.core.TrainingSession

// History entry card: title and date, comparison result with sync state, metrics and actions.
@Composable
private fun HistoryActivityCard(
    session: TrainingSession,
    freeTraining: Boolean,
    selectedForCompare: Boolean,
    similarityPercent: Int?,
    onDetails: () -> Unit,
    onPublish: () -> Unit
) {
    // Selection swaps to a gold fill and a 2 dp gold border, against the 1 dp line border.
    Card(
        modifier = Modifier
            .fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = if (selectedForCompare) vnGold else vnCard),
        border = BorderStroke(if (selectedForCompare) 2.dp else 1.dp, if (selectedForCompare) vnGold else vnLine)
    ) {
        Column(Modifier.fillMaxWidth().padding(17.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                Column(Modifier.weight(1f)) { Text(if (freeTraining) "Entrenamiento libre" else session.targetName, color = vnInkDark, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis); Text(dateLabel(session.startedAt), color = vnMuted, fontSize = 11.sp) }
                // A null percent reads "Sin comparación"; otherwise the number is shown as given,
                // so 87 reads "87% del objetivo".
                Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(4.dp)) { Text(if (similarityPercent == null) "Sin comparación" else "$similarityPercent% del objetivo", color = vnInkDark, fontSize = 14.sp, fontWeight = FontWeight.Black); SyncBadge(session.syncStatus) }
            }
            // In free training the stored target name moves to this secondary line, shown only
            // when the session itself has a similarity value, whatever similarityPercent was
            // passed in.
            if (freeTraining && session.similarityPercent != null) Text(session.targetName, color = vnMuted, fontSize = 11.sp, maxLines = 2, modifier = Modifier.padding(top = 6.dp))
            HorizontalDivider(Modifier.padding(vertical = 13.dp), color = vnLine)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top, modifier = Modifier.fillMaxWidth()) {
                HistoryMetric("DISTANCIA", distance(session.distanceM), Modifier.weight(1f))
                // The "+" is always prefixed, whatever the gain value.
                HistoryMetric("ALTURA GANADA", "+${meters(session.elevationGainM)}", Modifier.weight(1f))
                HistoryMetric("ELEVACIÓN MÁX.", meters(session.maxElevationM), Modifier.weight(1f))
            }
            Row(Modifier.fillMaxWidth().padding(top = 5.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                // Integer division truncates to whole minutes: 119_999 ms shows "1 min" and
                // anything under a minute shows "0 min". The weight pushes both buttons to the
                // right edge.
                Text("${session.activeElapsedMs / 60_000} min", color = vnMuted, fontSize = 11.sp, modifier = Modifier.weight(1f))
                TextButton(onClick = onDetails, contentPadding = PaddingValues(horizontal = 8.dp)) { Text("Detalle") }
                TextButton(onClick = onPublish, contentPadding = PaddingValues(horizontal = 8.dp)) { Text("Compartir") }
            }
        }
    }
}
