package mx.lanrilix.training.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import mx.lanrilix.training.core.RoutePoint
import mx.lanrilix.training.core.TrackPoint
import mx.lanrilix.training.core.TrainingSession

@Composable
fun SavedSessionScreen(
    session: TrainingSession,
    drawnRoute: List<RoutePoint>,
    tracker: List<TrackPoint>,
    onHome: () -> Unit,
    onDiscard: () -> Unit,
    onShareImage: () -> Unit
) {
    // Held with remember, not rememberSaveable, so the labels fall back to hidden when the
    // activity is recreated, for example on rotation.
    var showHiddenLabels by remember { mutableStateOf(false) }
    var showDeleteDialog by remember { mutableStateOf(false) }
    Column(
        Modifier
            .fillMaxSize()
            .background(SurfaceLight)
            .verticalScroll(rememberScrollState())
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        Text(
            "Actividad guardada",
            color = ExplorerDark,
            fontSize = 28.sp,
            fontWeight = FontWeight.Black
        )
        // A scrolling column gives its children unbounded height, so the fixed 230.dp is what
        // gives the map a finite area to draw in.
        Card(
            Modifier
                .fillMaxWidth()
                .height(230.dp),
            shape = RoundedCornerShape(22.dp),
            colors = CardDefaults.cardColors(containerColor = SurfaceCard)
        ) {
            // Markers and the full track are always shown here; only the start and finish labels
            // follow the toggle.
            RouteMap(
                route = drawnRoute,
                trackerRoute = tracker,
                showMarkers = true,
                showFullTrack = true,
                showStartFinishLabels = showHiddenLabels,
                modifier = Modifier
            )
        }
        OutlinedButton(
            onClick = { showHiddenLabels = !showHiddenLabels },
            shape = RoundedCornerShape(16.dp),
            modifier = Modifier.fillMaxWidth()
        ) {
            Text(
                if (showHiddenLabels) "Ocultar inicio y fin" else "Ver inicio y fin",
                fontWeight = FontWeight.Bold
            )
        }
        ResultMetrics(session)
        Button(
            onClick = { showDeleteDialog = true },
            shape = RoundedCornerShape(16.dp),
            colors = ButtonDefaults.buttonColors(containerColor = DangerCoral),
            modifier = Modifier.fillMaxWidth()
        ) { Text("Borrar actividad guardada", fontWeight = FontWeight.ExtraBold) }
    }

    // Placed outside the scrolling Column, so the dialog is not part of the scrolled content.
    if (showDeleteDialog) {
        // The flag is cleared before onDiscard runs, so the dialog closes even if the caller keeps
        // this screen shown; dismissing only clears the flag and deletes nothing.
        DeleteActivityDialog(
            onDismiss = { showDeleteDialog = false },
            onDelete = {
                showDeleteDialog = false
                onDiscard()
            }
        )
    }
}
