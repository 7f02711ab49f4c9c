package mx.lanrilix.training.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import mx.lanrilix.training.core.TrackPoint
import mx.lanrilix.training.core.RoutePoint
import mx.lanrilix.training.core.TrainingMode
import mx.lanrilix.training.core.TrainingSession

/**
 * onDelete only runs after the user confirms in the dialog; the delete button itself only opens
 * it.
 */
@Composable
fun SavedSessionScreen(
    session: TrainingSession,
    route: List<RoutePoint>,
    track: List<TrackPoint>,
    onBack: () -> Unit,
    onShare: () -> Unit,
    onDelete: () -> Unit,
) {
    // Keyed on the session id so the profile toggle survives configuration changes but starts
    // hidden again when a different session is shown.
    var showProfile by rememberSaveable(session.id) { mutableStateOf(false) }
    // Plain remember rather than rememberSaveable, so an open confirmation is dropped when the
    // screen is recreated.
    var showDeleteConfirmation by remember { mutableStateOf(false) }
    if (showDeleteConfirmation) {
        val dismiss = remember { { showDeleteConfirmation = false } }
        // Keyed on onDelete so a new callback from the caller is used, and the dialog closes after
        // the delete runs.
        val delete = remember(onDelete) { { onDelete(); showDeleteConfirmation = false } }
        DeleteActivityDialog(dismiss, delete)
    }
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            TextButton(onClick = onBack) { Text("Volver", color = vnInkDark) }
        }
        item {
            SportPageHeading(
                if (session.mode == TrainingMode.FREE) "Entrenamiento libre"
                else session.targetName,
            )
            Text(
                dateLabel(session.startedAt),
                modifier = Modifier.padding(top = 8.dp),
                color = vnMuted,
                fontSize = 12.sp,
            )
        }
        item {
            Card(
                shape = SportCardShape,
                colors = CardDefaults.cardColors(containerColor = Color.White),
                border = BorderStroke(1.dp, vnLine),
            ) { Column(Modifier.padding(16.dp)) { ResultMetrics(session) } }
        }
        item {
            // Minutes are not wrapped into hours and seconds are truncated; 125_000 ms shows "2
            // min 5 s", 5_430_000 ms shows "90 min 30 s".
            Text(
                "Tiempo activo: ${session.activeElapsedMs / 60_000} min ${(session.activeElapsedMs / 1000) % 60} s",
                color = vnMuted,
            )
        }
        item {
            OutlinedButton(
                onClick = { showProfile = !showProfile },
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 50.dp),
                shape = SportControlShape,
                colors = ButtonDefaults.outlinedButtonColors(contentColor = vnInkDark),
            ) {
                Text(
                    if (showProfile) "Ocultar perfil de altura"
                    else "Ver perfil de altura",
                )
            }
        }
        // The profile item exists only while toggled on, so ComparisonProfile is not composed when
        // hidden.
        if (showProfile) {
            item { ComparisonProfile(route, track) }
        }
        item {
            Button(
                onClick = onShare,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(52.dp),
                shape = SportControlShape,
            ) {
                // The "Compartir GPX" label beside the icon already describes the action.
                Icon(Icons.Default.Share, contentDescription = null)
                Spacer(Modifier.width(8.dp))
                Text("Compartir GPX")
            }
        }
        item {
            TextButton(
                onClick = { showDeleteConfirmation = true },
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text("Eliminar salida", color = vnAlert)
            }
        }
    }
}
