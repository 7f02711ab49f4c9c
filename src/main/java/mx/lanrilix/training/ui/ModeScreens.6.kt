package mx.lanrilix.training.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import mx.lanrilix.training.R
import mx.lanrilix.training.core.GoalProgress
import mx.lanrilix.training.core.TrainingMode
import mx.lanrilix.training.core.TrainingProgressCalculator
import mx.lanrilix.training.core.TrainingSession
import mx.lanrilix.training.core.comparisonPercent

@Composable
private fun HistoryMetric(label: String, value: String, modifier: Modifier) {
    Column(modifier = modifier) {
        Text(
            label,
            color = vnMuted,
            fontSize = 9.sp,
            fontWeight = FontWeight.Bold,
            lineHeight = 12.sp
        )
        Text(
            value,
            color = vnInkDark,
            fontSize = 15.sp,
            fontWeight = FontWeight.ExtraBold,
            lineHeight = 19.sp
        )
    }
}

/**
 * Cancel and tapping outside both call onDismiss. The dialog stays up until the caller stops
 * composing it.
 */
@Composable
fun DeleteActivityDialog(onDismiss: () -> Unit, onDelete: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDelete) {
                Text(stringResource(R.string.delete))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) }
        },
        title = { Text(stringResource(R.string.delete_activity)) },
        text = { Text(stringResource(R.string.this_action_cannot_be_undone)) }
    )
}

@Composable
fun ResultMetrics(session: TrainingSession) {
    // Computed once here and shared by both goal rows.
    val progress = TrainingProgressCalculator.calculate(session)
    // Route sessions always compare; other modes need a similarity value
    val hasComparison = session.mode == TrainingMode.ROUTE || session.similarityPercent != null

    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        if (session.mode == TrainingMode.FREE) {
            // A null percent means there is no comparable segment, so the fallback headline is
            // shown instead.
            val percent = comparisonPercent(session)
            Text(
                text = percent?.let { "$it% del objetivo alcanzado" }
                    ?: "Sin tramo comparable",
                color = vnInkDark,
                fontSize = 24.sp,
                fontWeight = FontWeight.Black,
                lineHeight = 28.sp
            )
            // Inside FREE mode the ROUTE check is false, so this text depends only on
            // similarityPercent being present.
            Text(
                text = if (hasComparison) {
                    "Tu entrenamiento se acercó más a ${session.targetName}"
                } else {
                    "Necesitamos distancia registrada y tramos descargados para comparar."
                },
                color = vnMuted
            )
        }

        ResultRow(
            "Distancia",
            distance(session.distanceM),
            obtenusPercentForGoal(hasComparison, progress.distance)
        )
        ResultRow(
            "Altura ganada",
            meters(session.elevationGainM),
            obtenusPercentForGoal(hasComparison, progress.ascent)
        )
        // Empty third column: these rows are informational and never carry a goal percent, as the
        // footnote says.
        ResultRow("Elevación máxima", elevationLabel(session.maxElevationM), "")
        ResultRow("Altura perdida", meters(session.elevationLossM), "")
        Text(
            text = "El porcentaje combina distancia y altura ganada. Los demás datos son informativos.",
            color = vnMuted,
            fontSize = 11.sp
        )
    }
}

/**
 * Blank when there is no comparison or the goal is not required. Otherwise the fraction is
 * truncated, not rounded, so 0.987 shows "98%". Fractions above 1 show more than 100%.
 */
private fun obtenusPercentForGoal(hasComparison: Boolean, progress: GoalProgress): String =
    if (!hasComparison || !progress.required) "" else "${(progress.fraction * 100.0).toInt()}%"
