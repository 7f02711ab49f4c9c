package mx.lanrilix.training.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import mx.lanrilix.training.core.TrainingMode
import mx.lanrilix.training.core.TrainingSession
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// The free-start screen, the distance and date label helpers, and the session history list
// with its month or experience grouping and delete confirmation.
// Declared with the other mode screens:
// private fun sessionHistoryContent(groups: Map<String, List<TrainingSession>>, groupByMonth: MutableState<Boolean>, query: MutableState<String>, onSelect: (TrainingSession) -> Unit, onShare: (TrainingSession) -> Unit, pendingDelete: MutableState<TrainingSession?>, scope: LazyListScope)
// @Composable fun DeleteActivityDialog(onDismiss: () -> Unit, onDelete: () -> Unit)
@Composable
fun FreeStartScreen(onStart: () -> Unit, onBack: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        TextButton(
            onClick = onBack,
        ) {}
        SportHero {}
        Surface(
            shape = SportCardShape,
            color = Color.White,
            border = BorderStroke(1.dp, VnLine),
        ) {}
        Button(
            onClick = onStart,
            modifier = Modifier
                .fillMaxWidth()
                .height(54.dp),
            shape = SportControlShape,
            colors = ButtonDefaults.buttonColors(containerColor = VnAccent, contentColor = VnInkDark),
        ) {}
    }
}
/**
 * toInt truncates toward zero, so 12.9 shows "12 m"; null shows the no-reading label.
 */
fun meters(value: Double?) = value?.let { "${it.toInt()} m" } ?: "Sin lectura"

fun elevationLabel(value: Double?) = value?.let { "${it.toInt()} m s. n. m." } ?: "Sin lectura"

/**
 * Input is meters; Locale.US forces a dot separator, so 1234.0 gives "1.23 km".
 */
fun distance(value: Double): String = String.format(Locale.US, "%.2f km", value / 1000.0)

/**
 * time is epoch milliseconds, shown in the device's default time zone.
 */
fun dateLabel(time: Long): String =
    SimpleDateFormat("d MMM yyyy \u00b7 HH:mm", Locale("es", "MX")).format(Date(time))

@Composable
fun SessionHistory(
    history: List<TrainingSession>,
    onSelect: (TrainingSession) -> Unit,
    onDelete: (TrainingSession) -> Unit,
    onShare: (TrainingSession) -> Unit,
) {
    val groupByMonth = rememberSaveable { mutableStateOf(false) }
    val deleteQuery = rememberSaveable { mutableStateOf("") }
    // Plain remember means an open delete dialog is not restored after activity recreation, unlike
    // the two saveable states above.
    val pendingDelete = remember { mutableStateOf<TrainingSession?>(null) }
    // The pending session is cleared before onDelete runs, so the dialog closes whatever the
    // callback does.
    pendingDelete.value?.let { session ->
        DeleteActivityDialog(onDismiss = { pendingDelete.value = null }, onDelete = {
            pendingDelete.value = null
            onDelete(session)
        })
    }
    // The toggle also picks which sessions appear: the month view lists only FREE sessions, and
    // the experience view lists every other mode.
    val filtered = history.filter { session ->
        (session.mode == TrainingMode.FREE) == groupByMonth.value
    }
    // A linked map keeps groups in the order their first session appears in history, so the list
    // follows history's order rather than sorting keys.
    val groups = linkedMapOf<String, MutableList<TrainingSession>>()
    filtered.forEach { session ->
        val key = if (groupByMonth.value) {
            SimpleDateFormat("MMMM yyyy", Locale("es", "MX")).format(Date(session.startedAt))
        } else {
            // Sessions with a blank experience share one fallback group instead of forming a group
            // with an empty header.
            session.experience.ifBlank { "Experiencia anterior" }
        }
        groups.getOrPut(key) { mutableListOf() }.add(session)
    }
    LazyColumn(
        modifier = androidx.compose.ui.Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        sessionHistoryContent(groups, groupByMonth, deleteQuery, onSelect, onShare, pendingDelete, this)
    }
}
