/*
 * Draws a card that compares two altitude-over-distance profiles: one recorded from the track and
 * one built from the route, using the distances from RouteSimulation. Both sample lists are merged
 * only to size shared axes, with altitude snapped to 500 m and distance to whole kilometres. Each
 * list is then drawn as a polyline through distanceToX and altitudeToY. Grid and axis labels are
 * drawn with an Android Paint on the native canvas. A notice appears for each profile that has no
 * altitude readings, and the chart is hidden when neither has any.
 */
package mx.lanrilix.training.ui

import android.graphics.Paint
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import mx.lanrilix.training.core.HeightSample
import mx.lanrilix.training.core.RoutePoint
import mx.lanrilix.training.core.RouteSimulation
import mx.lanrilix.training.core.TrackPoint
import mx.lanrilix.training.core.recordedProfile
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max

@Composable
fun ComparisonProfile(
    route: List<RoutePoint>,
    track: List<TrackPoint>
) {
    // Keyed on track, so the profile is recomputed only when the track list changes.
    val recorded = remember(track) { track.recordedProfile() }
    val routeSamples = remember(route) {
        // Each route point takes its distance from distancesM at the same index, so that list must
        // have at least as many entries as route.
        val simulation = RouteSimulation(route)
        route.mapIndexed { index, point ->
            HeightSample(simulation.distancesM[index], point.altitudeM)
        }
    }
    // The merged list is used only to find axis ranges and is never drawn itself.
    val combined = recorded + routeSamples
    val altitudes = combined.mapNotNull { it.altitudeM }
    Surface(
        Modifier.fillMaxWidth(),
        RoundedCornerShape(20.dp),
        color = Color.White,
        border = BorderStroke(1.dp, VnLine)
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("Perfil de altura", color = VnInkDark, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Row(horizontalArrangement = Arrangement.spacedBy(20.dp), verticalAlignment = Alignment.CenterVertically) {
                listOf("Referencia" to VnInkDark, "Tu actividad" to VnInk).forEach { (label, color) ->
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                        Box(Modifier.size(9.dp).background(color, RoundedCornerShape(2.dp)))
                        Text(label, color = VnMuted, fontSize = 11.sp, fontWeight = FontWeight.Medium)
                    }
                }
            }
            // all() returns true for an empty list, so an empty track also shows this notice.
            if (recorded.all { it.altitudeM == null }) Text("No hay lecturas de altura válidas en esta actividad.", color = VnMuted, fontSize = 12.sp)
            if (routeSamples.all { it.altitudeM == null }) Text("Perfil del tramo no disponible.", color = VnMuted, fontSize = 12.sp)
            // The chart is drawn if any sample in either list has an altitude, even when the other
            // profile is empty.
            if (altitudes.isNotEmpty()) Canvas(Modifier.fillMaxWidth().height(220.dp)) {
                // Altitude axis snapped to 500 m, distance axis to whole kilometres.
                val minAltitude = floor(altitudes.min() / 500.0) * 500.0
                // The span is at least 500 m, so altitudeToY never divides by zero. For example,
                // altitudes from 1200 to 1300 give an axis of 1000–1500. If every altitude is
                // exactly 1000, the axis is still 1000–1500.
                val maxAltitude = max(minAltitude + 500.0, ceil(altitudes.max() / 500.0) * 500.0)
                val distanceAxisM =
                    max(1_000.0, ceil((combined.maxOfOrNull { it.distanceM } ?: 0.0) / 1_000.0) * 1_000.0)
                val left = 44.dp.toPx()
                val right = size.width - 14.dp.toPx()
                val top = 22.dp.toPx()
                val bottom = size.height - 26.dp.toPx()
                val labels = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = VnMuted.toArgb()
                    textSize = 9.sp.toPx()
                }
                // The y argument of drawText is the text baseline, so this unit label sits near
                // the top-left corner.
                drawContext.canvas.nativeCanvas.drawText("m s. n. m.", 0f, 10.sp.toPx(), labels)
                var altitude = minAltitude
                // Both bounds are multiples of 500, so gridlines are drawn at both ends,
                // inclusive.
                while (altitude <= maxAltitude) {
                    val y = altitudeToY(bottom, minAltitude, maxAltitude, top, altitude)
                    drawLine(VnLine, Offset(left, y), Offset(right, y))
                    drawContext.canvas.nativeCanvas.drawText(
                        altitude.toInt().toString(),
                        0f,
                        y + 3.sp.toPx(),
                        labels
                    )
                    altitude += 500.0
                }
                val kilometers = distanceAxisM / 1_000.0
                // The step keeps the count at eight labels or fewer. At 13 km, ceil(13/7) = 2,
                // giving labels 0, 2, …, 12. At 7 km, the step is 1 and there are eight labels.
                val step = max(ceil(kilometers / 7.0), 1.0).toInt()
                // Centering puts each number directly under its distance position.
                labels.textAlign = Paint.Align.CENTER
                for (kilometer in 0..kilometers.toInt() step step) {
                    drawContext.canvas.nativeCanvas.drawText(
                        kilometer.toString(),
                        distanceToX(left, distanceAxisM, right, kilometer * 1_000.0),
                        bottom + 14.sp.toPx(),
                        labels
                    )
                }
                // Right alignment makes "km" end at the plot's right edge, with its baseline on
                // the bottom of the canvas.
                labels.textAlign = Paint.Align.RIGHT
                drawContext.canvas.nativeCanvas.drawText("km", right, size.height, labels)
                // The route is drawn first, so the recorded line is painted over it where they
                // overlap.
                listOf(routeSamples to VnInkDark, recorded to VnInk).forEach { (samples, color) ->
                    val path = Path()
                    // A missing altitude breaks the line into separate segments.
                    var started = false
                    samples.forEach { sample ->
                        val value = sample.altitudeM
                        if (value == null) started = false else {
                            val x = distanceToX(left, distanceAxisM, right, sample.distanceM)
                            val y = altitudeToY(bottom, minAltitude, maxAltitude, top, value)
                            // The first point after a gap starts a new subpath instead of joining
                            // across the gap.
                            if (!started) path.moveTo(x, y) else path.lineTo(x, y)
                            started = true
                        }
                    }
                    drawPath(path, color, style = Stroke(2.dp.toPx(), cap = StrokeCap.Round))
                }
            }
            Text(
                "Comparación por distancia real y altitud absoluta. Los perfiles pueden estar a distintas elevaciones.",
                color = VnMuted,
                fontSize = 11.sp,
                lineHeight = 16.sp
            )
        }
    }
}

/**
 * Maps distance linearly from 0 at left to maxDistance at right. With left 44, right 344 and an
 * axis of 13 000 m, 6500 m gives 194.
 */
private fun distanceToX(left: Float, maxDistance: Double, right: Float, distance: Double) =
    left + (distance / maxDistance * (right - left)).toFloat()

/**
 * Screen y grows downward, so minAltitude lands on bottom and maxAltitude on top. On a 1000–1500
 * axis, 1250 falls halfway between them.
 */
private fun altitudeToY(
    bottom: Float,
    minAltitude: Double,
    maxAltitude: Double,
    top: Float,
    altitude: Double
) = bottom - ((altitude - minAltitude) / (maxAltitude - minAltitude) * (bottom - top)).toFloat()
