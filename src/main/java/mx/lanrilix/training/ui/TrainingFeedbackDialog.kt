/*
 * Shows a modal result dialog for a training session, but only while the hosting lifecycle is at
 * least RESUMED. Title, buttons and body are picked from the session's mode, its status and the
 * progress computed for it. The main dialog delegates only display to the private row and to the
 * animated mountain canvas. The celebration keys its animation on the session id, so a different
 * session restarts the fireworks, while recompositions of the same session keep the running
 * animation.
 */
package mx.lanrilix.training.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.util.Locale
import kotlin.math.PI
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.sin
import mx.lanrilix.training.core.SessionStatus
import mx.lanrilix.training.core.TrainingMode
import mx.lanrilix.training.core.TrainingProgressCalculator
import mx.lanrilix.training.core.TrainingSession

/**
 * Both buttons and a dismiss request call back to the caller; the dialog keeps no shown or hidden
 * flag of its own beyond the lifecycle gate.
 */
@Composable
fun TrainingFeedbackDialog(
    session: TrainingSession,
    onDismiss: () -> Unit,
    onShare: () -> Unit = {}
) {
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Seeding from the current state means a dialog first composed while paused stays hidden until
    // the observer sees the lifecycle reach RESUMED.
    val canShowDialog = remember {
        mutableStateOf(lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
    }
    DisposableEffect(lifecycle) {
        // Any lifecycle event re-reads currentState rather than mapping the event itself, so the
        // flag always mirrors the real state.
        val observer = LifecycleEventObserver { _, _ ->
            canShowDialog.value = lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
        }
        lifecycle.addObserver(observer)
        // Removing the observer on dispose, or when the lifecycle key changes, keeps an old owner
        // from writing into this state.
        onDispose { lifecycle.removeObserver(observer) }
    }
    // Returning early leaves the AlertDialog out of the composition, so it vanishes when paused
    // and comes back on resume with the same session.
    if (!canShowDialog.value) return

    // Progress is recalculated on every recomposition; complete, scorePercent and the remaining
    // distance and ascent all come from this result.
    val progress = TrainingProgressCalculator.calculate(session)
    val finished = session.status == SessionStatus.FINISHED
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Sharing is offered only for sessions whose status is FINISHED.
                if (finished) {
                    OutlinedButton(
                        onClick = onShare,
                        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                        shape = SportControlShape,
                        colors = ButtonDefaults.outlinedButtonColors(
                            contentColor = VnInkDark
                        ),
                        border = BorderStroke(1.dp, VnLine)
                    ) {
                        Icon(Icons.Filled.Send, null, Modifier.size(17.dp))
                        Spacer(Modifier.width(8.dp))
                        Text("Compartir resultado", maxLines = 1)
                    }
                }
                // The main button always dismisses; only its label changes with progress.complete.
                Button(
                    onClick = onDismiss,
                    modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                    shape = SportControlShape,
                    colors = ButtonDefaults.buttonColors(containerColor = VnAccent, contentColor = VnInkDark)
                ) { Text(if (progress.complete) "¡Vamos!" else "Entendido", fontWeight = FontWeight.Bold) }
            }
        },
        title = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Box(Modifier.width(32.dp).height(4.dp).clip(RoundedCornerShape(2.dp)).background(VnAccent))
                // Branch order matters: FREE mode wins first, so a free session never shows a
                // percentage, and the finished-and-complete title must be checked before the plain
                // complete one.
                Text(
                    when {
                        session.mode == TrainingMode.FREE -> "Tu entrenamiento, tu resultado"
                        finished && progress.complete -> "Tramo completado · 100%"
                        progress.complete -> "¡Felicidades! Completaste un tramo."
                        else -> "Completaste un ${progress.scorePercent}%"
                    },
                    color = VnInkDark,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Black,
                    lineHeight = 29.sp
                )
            }
        },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // The celebration appears only for complete sessions that are not yet FINISHED;
                // finished ones show metrics instead.
                if (progress.complete && !finished) MountainCelebration(session.id)
                if (session.mode == TrainingMode.ROUTE) {
                    Text(
                        session.targetName,
                        color = VnInkDark,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
                if (finished) ResultMetrics(session)
                // Neither the success note nor the remaining breakdown appears outside ROUTE mode.
                if (progress.complete && session.mode == TrainingMode.ROUTE) {
                    Surface(
                        shape = RoundedCornerShape(14.dp),
                        color = VnBackground
                    ) { Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) { Text("🎉"); Spacer(Modifier.width(8.dp)); Text("Tu entrenamiento ya cumple.", color = VnMuted) } }
                } else if (session.mode == TrainingMode.ROUTE) {
                    Surface(
                        shape = RoundedCornerShape(18.dp),
                        color = VnBackground,
                        border = BorderStroke(1.dp, VnLine)
                    ) {
                        Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(9.dp)) {
                            Text("Faltaron:", color = VnInkDark, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                            // The distance is rounded up to two decimals, so 1.234 km becomes
                            // ceil(123.4) = 124, shown as 1.24 km; Locale.US fixes the decimal
                            // point.
                            RemainingRow("Distancia", String.format(Locale.US, "%.2f km", ceil(progress.distance.remaining * 100.0) / 100.0))
                            // The ascent is rounded up to whole metres, so 12.1 m left shows as 13
                            // m.
                            RemainingRow("Altura ganada", "${ceil(progress.ascent.remaining).toInt()} m")
                        }
                    }
                    Text("Tu entrenamiento quedó guardado. ¡Cada intento suma!", color = VnMuted)
                }
            }
        },
        shape = RoundedCornerShape(22.dp),
        containerColor = Color.White,
        titleContentColor = VnInkDark,
        textContentColor = VnMuted,
        tonalElevation = 0.dp
    )
}

/**
 * Lays out one label and value pair, with the value pinned to the right edge.
 */
@Composable
private fun RemainingRow(label: String, value: String) = Row(
    modifier = Modifier.fillMaxWidth(),
    horizontalArrangement = Arrangement.spacedBy(12.dp),
    verticalAlignment = Alignment.CenterVertically
) {
    // The weight gives the label all spare width, pushing the value to the end of the row.
    Text(label, color = VnMuted, fontSize = 13.sp, modifier = Modifier.weight(1f))
    Text(value, color = VnInkDark, fontSize = 15.sp, fontWeight = FontWeight.Bold)
}

/**
 * Draws two mountains and three looping firework bursts that fade out when a 3.6 s linear
 * animation reaches 1.
 */
@Composable
private fun MountainCelebration(sessionId: String) {
    // The Animatable and the effect share the sessionId key, so a new id starts again from 0.
    val progress = remember(sessionId) { Animatable(0f) }
    LaunchedEffect(sessionId) {
        progress.animateTo(1f, tween(durationMillis = 3_600, easing = LinearEasing))
    }
    Canvas(
        modifier = Modifier
            .fillMaxWidth()
            .height(160.dp)
            .clip(RoundedCornerShape(18.dp))
            .background(VnBackground)
            .semantics {
                contentDescription =
                    "Montaña con fuegos artificiales. Tramo completado al 100%."
            }
    ) {
        // Every coordinate is a fraction of the canvas size, so the drawing stretches with the
        // width while the height stays 160 dp.
        val w = size.width
        val h = size.height
        // The translucent rear peak is drawn first, so the opaque front peak and its white cap
        // overlap it.
        val mountain = Path().apply {
            moveTo(0.04f * w, 0.94f * h)
            lineTo(0.32f * w, 0.47f * h)
            lineTo(0.65f * w, 0.94f * h)
            close()
        }
        drawPath(mountain, VnInk.copy(alpha = 0.35f))
        val fullMountain = Path().apply {
            moveTo(0.30f * w, 0.94f * h)
            lineTo(0.64f * w, 0.27f * h)
            lineTo(0.96f * w, 0.94f * h)
            close()
        }
        drawPath(fullMountain, VnInk)
        // The cap starts at the front peak's apex (0.64, 0.27), so it sits exactly on that summit.
        val summit = Path().apply {
            moveTo(0.64f * w, 0.27f * h)
            lineTo(0.53f * w, 0.49f * h)
            lineTo(0.61f * w, 0.45f * h)
            lineTo(0.66f * w, 0.52f * h)
            lineTo(0.73f * w, 0.45f * h)
            close()
        }
        drawPath(summit, Color.White)

        // Each burst runs a sawtooth of progress times 3, delayed by 0.27 per index and wrapped by
        // % 1. At progress 0.5, index 0 gives 0.5 (alpha 0.5) and index 2 gives 1.5 − 0.54 = 0.96
        // (alpha 0.04).
        listOf(
            Offset(0.23f, 0.23f),
            Offset(0.79f, 0.15f),
            Offset(0.48f, 0.08f)
        ).forEachIndexed { index, burstCenter ->
            val burst = ((progress.value * 3f) - index * 0.27f)
                .coerceAtLeast(0f) % 1f
            // At progress 1 the wrap gives index 0 a burst of 3 % 1 = 0, which would be fully
            // opaque, so the end state is forced invisible.
            val alpha = when {
                progress.value >= 1f -> 0f
                else -> (1f - burst).coerceIn(0f, 1f)
            }
            // Only the middle burst, index 1, uses the ink colour.
            val color = if (index == 1) VnInk else VnAccent
            // Ten rays are spaced 2π/10, which is 36°, apart.
            repeat(10) { ray ->
                val angle = (ray * 2.0 * PI / 10.0).toFloat()
                val start = Offset(burstCenter.x * w, burstCenter.y * h)
                val direction = Offset(cos(angle), sin(angle))
                // The radius grows from 8 dp to 34 dp. Each ray spans 55 % to 100 % of it, so at
                // burst 0.5 (radius 21 dp) the segment runs from about 11.6 dp to 21 dp.
                val radius = 8.dp.toPx() + 26.dp.toPx() * burst
                drawLine(
                    color = color.copy(alpha = alpha),
                    start = start + direction * radius * 0.55f,
                    end = start + direction * radius,
                    strokeWidth = 3.dp.toPx(),
                    cap = StrokeCap.Round
                )
            }
        }
        // The dot sits just above the front peak, at 0.24 h against the apex's 0.27 h.
        drawCircle(VnAccent, 5.dp.toPx(), Offset(0.64f * w, 0.24f * h))
    }
}
