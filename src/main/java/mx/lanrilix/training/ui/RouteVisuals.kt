/*
 * Draws three Compose visuals for a route: a map with a moving marker at a given distance, a map
 * of a saved session's route and recorded track, and a scrollable elevation profile. Both maps use
 * the same projection. Longitude is scaled by the cosine of the mean latitude and latitude is
 * negated so north points up. The result is then fitted uniformly into the canvas, inside a 24 dp
 * padding, and centred. SimulatedRouteMap and ElevationProfile read position, per-point distance
 * and total length from a RouteSimulation built on the same route, so route indices and simulation
 * indices must match.
 */
package mx.lanrilix.training.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.max
import mx.lanrilix.training.core.RoutePoint
import mx.lanrilix.training.core.RouteSimulation
import mx.lanrilix.training.core.TrackPoint

// --- Route presentation ------------------------------------------------------

@Composable
internal fun SimulatedRouteMap(
    route: List<RoutePoint>,
    travelledM: Double,
) {
    // Keyed on route, so the simulation is rebuilt only when the route changes by equality, not on
    // each recomposition.
    val simulation = remember(route) { RouteSimulation(route) }
    // An empty route would make the minOf calls below throw, and a single point cannot form a
    // path, so both cases show the message instead.
    if (route.size < 2) {
        Box(
            Modifier
                .fillMaxWidth()
                .height(220.dp)
                .background(VnBackground),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                "Actualiza las rutas con Internet para ver la simulación.",
                color = VnMuted,
                fontSize = 12.sp,
            )
        }
        return
    }
    val points = remember(route) {
        // Scaling longitude by cos of the mean latitude keeps distances roughly true: at a mean
        // latitude of 19.4° the factor is about 0.943. The 0.01 floor keeps the x scale positive
        // near the poles.
        val cosLat = cos(Math.toRadians(route.map { it.latitude }.average())).coerceAtLeast(0.01)
        // Latitude is negated because canvas y grows downward, so larger latitudes end up higher
        // on screen.
        route.map { Offset((it.longitude * cosLat).toFloat(), (-it.latitude).toFloat()) }
    }
    val minX = remember(points) { points.minOf { it.x } }
    val minY = remember(points) { points.minOf { it.y } }
    // The 1e-5 floor stops a route with no east-west or north-south extent from giving a zero
    // range, which would divide by zero in the scale below.
    val xRange = remember(points) { (points.maxOf { it.x } - minX).coerceAtLeast(1e-5f) }
    val yRange = remember(points) { (points.maxOf { it.y } - minY).coerceAtLeast(1e-5f) }
    // When the simulation gives no position, the composable returns without drawing the map at
    // all.
    val position = simulation.position(travelledM) ?: return
    Canvas(
        Modifier
            .fillMaxWidth()
            .height(300.dp)
            .clip(RoundedCornerShape(18.dp))
            .background(VnBackground)
            .semantics {
                // Negative distances are reported as 0 km, and the value is the raw float, not
                // rounded.
                contentDescription =
                    "Simulación por distancia: ${(travelledM.coerceAtLeast(0.0) / 1_000.0).toFloat()} km recorridos"
            },
    ) {
        // The scale is the smaller of the two axis fits, so the aspect ratio is kept. With 400×300
        // px, pad 24, xRange 0.02 and yRange 0.01, the fits are 17600 and 25200, so 17600 is used.
        // The route then fills the width and is 176 px tall.
        val pad = 24.dp.toPx()
        val usable = minOf(
            (size.width - 2 * pad) / xRange,
            (size.height - 2 * pad) / yRange,
        )
        // Centres the scaled drawing. In the example above, top = (300 − 176) / 2 = 62 px.
        val left = (size.width - xRange * usable) / 2f
        val top = (size.height - yRange * usable) / 2f
        fun map(p: Offset): Offset =
            Offset(left + (p.x - minX) * usable, top + (p.y - minY) * usable)

        val routePath = Path()
        points.forEachIndexed { index, point ->
            val mapped = map(point)
            if (index == 0) routePath.moveTo(mapped.x, mapped.y) else routePath.lineTo(mapped.x, mapped.y)
        }
        // The wider white stroke under the narrower translucent one gives the route a light
        // outline.
        drawPath(routePath, Color.White, style = Stroke(10.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round))
        drawPath(routePath, VnInk.copy(alpha = .45f), style = Stroke(5.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round))
        // segmentEnd indexes the point that ends the traveller's current segment. Its predecessor
        // is clamped to 0, so segmentEnd 0 makes start equal end and the marker sits on the first
        // point.
        val segmentEnd = position.segmentEnd
        val start = points[(segmentEnd - 1).coerceAtLeast(0)]
        val end = points[segmentEnd]
        // Interpolates in projected space. A fraction of 0.25 from (0,0) to (4,8) gives (1,2),
        // which is then mapped to pixels.
        val traveller = map(start + (end - start) * position.fraction.toFloat())
        val travelledPath = Path()
        map(points.first()).let { travelledPath.moveTo(it.x, it.y) }
        // Adds only the whole points before segmentEnd. When segmentEnd is 0 or 1 the loop is
        // empty and the path runs straight from the first point to the marker.
        for (index in 1 until segmentEnd) {
            map(points[index]).let { travelledPath.lineTo(it.x, it.y) }
        }
        travelledPath.lineTo(traveller.x, traveller.y)
        // At zero or negative distance the dark travelled stroke is skipped and only the marker
        // shows.
        if (travelledM > 0) {
            drawPath(
                travelledPath,
                VnInkDark,
                style = Stroke(5.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round),
            )
        }
        // The white disc under the smaller red one leaves a 4 dp ring around the marker.
        drawCircle(Color.White, radius = 10.dp.toPx(), center = traveller)
        drawCircle(VnDanger, radius = 6.dp.toPx(), center = traveller)
    }
}

/**
 * A saved session's map: the route and the recorded track on the same projection as
 * SimulatedRouteMap, with start and finish markers and, when asked, their labels.
 */
@Composable
internal fun RouteMap(
    route: List<RoutePoint>,
    trackerRoute: List<TrackPoint>,
    showMarkers: Boolean,
    showFullTrack: Boolean,
    showStartFinishLabels: Boolean,
    modifier: Modifier,
) {
    // Bounds come from route and track together, so both fit the frame. Even when only the last 50
    // track points are drawn, the frame still covers the whole track.
    val coordinates = route.map { it.latitude to it.longitude } + trackerRoute.map { it.latitude to it.longitude }
    // Fewer than two coordinates in total cannot give a frame, so the empty message is shown.
    if (coordinates.size < 2) {
        Box(modifier.fillMaxSize().background(VnBackground), contentAlignment = Alignment.Center) {
            Text("Sin recorrido para mostrar.", color = VnMuted, fontSize = 12.sp)
        }
        return
    }
    // Unlike SimulatedRouteMap, the projection and bounds are not remembered and are recomputed on
    // every composition.
    val cosLat = cos(Math.toRadians(coordinates.map { it.first }.average())).coerceAtLeast(0.01)
    fun project(latitude: Double, longitude: Double) = Offset((longitude * cosLat).toFloat(), (-latitude).toFloat())
    val all = coordinates.map { project(it.first, it.second) }
    val minX = all.minOf { it.x }
    val minY = all.minOf { it.y }
    val xRange = (all.maxOf { it.x } - minX).coerceAtLeast(1e-5f)
    val yRange = (all.maxOf { it.y } - minY).coerceAtLeast(1e-5f)
    val routePoints = route.map { project(it.latitude, it.longitude) }
    // Without the full track only its last stretch of 50 points is drawn.
    val trackPoints = (if (showFullTrack) trackerRoute else trackerRoute.takeLast(50)).map { project(it.latitude, it.longitude) }
    Canvas(modifier.fillMaxSize().background(VnBackground)) {
        val pad = 24.dp.toPx()
        val usable = minOf((size.width - 2 * pad) / xRange, (size.height - 2 * pad) / yRange)
        val left = (size.width - xRange * usable) / 2f
        val top = (size.height - yRange * usable) / 2f
        fun map(p: Offset): Offset = Offset(left + (p.x - minX) * usable, top + (p.y - minY) * usable)
        fun path(points: List<Offset>) = Path().apply {
            points.forEachIndexed { index, point -> map(point).let { if (index == 0) moveTo(it.x, it.y) else lineTo(it.x, it.y) } }
        }
        val round = Stroke(5.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round)
        // Route and track are each drawn only with at least two points. A one-point route still
        // counts toward the bounds.
        if (routePoints.size >= 2) {
            drawPath(path(routePoints), Color.White, style = Stroke(10.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round))
            drawPath(path(routePoints), VnInk.copy(alpha = .45f), style = round)
        }
        if (trackPoints.size >= 2) drawPath(path(trackPoints), VnInkDark, style = round)
        // Markers sit at the ends of the drawn track, falling back to the route when there is no
        // track. Without the full track, "Inicio" marks the first of the last 50 points.
        val ends = trackPoints.ifEmpty { routePoints }
        if (showMarkers && ends.isNotEmpty()) {
            // A native Paint is needed because text is drawn on the Android canvas. Centre
            // alignment puts each label over its marker's x.
            val paint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
                color = VnInkDark.toArgb()
                textSize = 12.sp.toPx()
                textAlign = android.graphics.Paint.Align.CENTER
            }
            // When ends has a single point, both markers land on it and "Fin" is drawn over
            // "Inicio".
            listOf(Triple(ends.first(), VnInk, "Inicio"), Triple(ends.last(), VnDanger, "Fin")).forEach { (point, color, label) ->
                val center = map(point)
                drawCircle(Color.White, radius = 9.dp.toPx(), center = center)
                drawCircle(color, radius = 6.dp.toPx(), center = center)
                if (showStartFinishLabels) {
                    // The y passed is the text baseline, 13 dp above the centre, so the label
                    // clears the 9 dp white ring.
                    drawContext.canvas.nativeCanvas.drawText(label, center.x, center.y - 13.dp.toPx(), paint)
                }
            }
        }
    }
}

/**
 * Plots altitude against distance along the route. Altitude gridlines are every 500 m and distance
 * gridlines every kilometre. When the natural width exceeds the available width, the chart scrolls
 * horizontally and a hint is shown.
 */
@Composable
internal fun ElevationProfile(route: List<RoutePoint>) {
    val simulation = remember(route) { RouteSimulation(route) }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("Perfil de altura", color = VnInkDark, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        // The profile needs complete elevation and a positive length. A zero length would give
        // nothing to plot along the distance axis.
        if (!simulation.hasCompleteElevation || simulation.totalM <= 0) {
            Text(
                "Perfil de altura no disponible. Actualiza las rutas con Internet.",
                color = VnMuted,
                fontSize = 12.sp,
            )
        } else {
            val gridStep = 500.0 // metres above sea level
            // The non-null assertions depend on the hasCompleteElevation check above; a point
            // without altitude would throw here.
            val minAlt = route.minOf { it.altitudeM!! }
            val maxAlt = route.maxOf { it.altitudeM!! }
            // Snaps the axis outward to the 500 m grid. Altitudes from 2240 to 2610 give 2000 to
            // 3000. A flat 2000 gives 2000 to 2500, so the range used by elevationY is never zero.
            val yMin = floor(minAlt / gridStep) * gridStep
            val yMax = maxOf(yMin + gridStep, ceil(maxAlt / gridStep) * gridStep)
            // Rounded up to whole kilometres with a minimum of 1. For example, 12.3 km becomes 13,
            // so the route can end before the right edge.
            val totalKm = ceil(simulation.totalM / 1_000.0).coerceAtLeast(1.0)
            BoxWithConstraints(Modifier.fillMaxWidth()) {
                // Allows 27 dp per kilometre plus 56 dp for the left and right paddings. At 13 km
                // that is 407 dp; a wider natural width than available makes the chart scroll.
                val naturalWidth = (27.0 * totalKm + 56.0).toFloat()
                val chartWidth = max(maxWidth.value, naturalWidth).dp
                val scrollable = chartWidth > maxWidth
                Column {
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .horizontalScroll(rememberScrollState()),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        Canvas(
                            Modifier
                                .width(chartWidth)
                                .height(190.dp)
                                .semantics {
                                    contentDescription =
                                        "Perfil completo de altura. Eje vertical en metros sobre el nivel del mar cada 500 metros; distancia cada kilómetro."
                                },
                        ) {
                            // The left padding leaves room for the altitude labels, and the bottom
                            // padding for the kilometre labels.
                            val leftPad = 44.dp.toPx()
                            val rightPad = 12.dp.toPx()
                            val topPad = 19.dp.toPx()
                            val bottomPad = 25.dp.toPx()
                            val plotRight = size.width - rightPad
                            val plotBottom = size.height - bottomPad
                            val textPaint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
                                color = VnMuted.toArgb()
                                textSize = 9.sp.toPx()
                            }
                            // Axis unit label in the top-left corner.
                            drawContext.canvas.nativeCanvas.drawText(
                                "m s. n. m.",
                                0f,
                                10.sp.toPx(),
                                textPaint,
                            )

                            // Multiples of 500 are exact in Double, so the loop reaches yMax
                            // exactly and draws the top gridline too.
                            var yValue = yMin
                            while (yValue <= yMax) {
                                // The label is drawn at x 0 inside the left padding and lowered 3
                                // sp so it sits about level with its line.
                                val y = elevationY(plotBottom, yMin, yMax, topPad, yValue)
                                drawLine(VnLine, Offset(leftPad, y), Offset(plotRight, y), strokeWidth = 1.dp.toPx())
                                drawContext.canvas.nativeCanvas.drawText(
                                    yValue.toInt().toString(),
                                    0f,
                                    y + 3.sp.toPx(),
                                    textPaint,
                                )
                                yValue += gridStep
                            }
                            // The paint is shared, so its alignment is switched only after the
                            // left-aligned altitude labels have been drawn.
                            textPaint.textAlign = android.graphics.Paint.Align.CENTER
                            // Draws totalKm + 1 lines from 0 inclusive. The last one falls on
                            // plotRight because totalKm × 1000 m maps to the right edge.
                            for (km in 0..totalKm.toInt()) {
                                val x = elevationX(leftPad, totalKm, plotRight, km * 1_000.0)
                                drawLine(
                                    VnLine.copy(alpha = .55f),
                                    Offset(x, topPad),
                                    Offset(x, plotBottom),
                                    strokeWidth = .5.dp.toPx(),
                                )
                                drawContext.canvas.nativeCanvas.drawText(
                                    km.toString(),
                                    x,
                                    plotBottom + 13.sp.toPx(),
                                    textPaint,
                                )
                            }
                            // Right alignment makes the "km" unit end at plotRight, below the
                            // kilometre labels.
                            textPaint.textAlign = android.graphics.Paint.Align.RIGHT
                            drawContext.canvas.nativeCanvas.drawText(
                                "km",
                                plotRight,
                                size.height - 1.dp.toPx(),
                                textPaint,
                            )

                            val profilePath = Path()
                            // Each point's x comes from distancesM at the same index, so that list
                            // must have an entry for every route point.
                            route.forEachIndexed { index, point ->
                                val x = elevationX(leftPad, totalKm, plotRight, simulation.distancesM[index])
                                val y = elevationY(plotBottom, yMin, yMax, topPad, point.altitudeM!!)
                                if (index == 0) profilePath.moveTo(x, y) else profilePath.lineTo(x, y)
                            }
                            // The fill drops from the profile's end down to the baseline at the
                            // route's total distance, runs left to the axis, and closes back to
                            // the first profile point.
                            val fillPath = Path().apply {
                                addPath(profilePath)
                                lineTo(elevationX(leftPad, totalKm, plotRight, simulation.totalM), plotBottom)
                                lineTo(leftPad, plotBottom)
                                close()
                            }
                            drawPath(fillPath, VnInk.copy(alpha = .12f))
                            drawPath(
                                profilePath,
                                VnInkDark,
                                style = Stroke(2.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round),
                            )
                        }
                    }
                    if (scrollable) {
                        Text("Desliza para recorrer el perfil completo", color = VnMuted, fontSize = 10.sp)
                    }
                }
            }
        }
    }
}

/**
 * Maps distance linearly onto the plot width: 0 m goes to left and kmCount × 1000 m to right. With
 * left 100, right 500, kmCount 4 and 1500 m, the result is 100 + 0.375 × 400 = 250.
 */
private fun elevationX(left: Float, kmCount: Double, right: Float, distanceM: Double): Float {
    return left + (distanceM / (kmCount * 1_000.0) * (right - left)).toFloat()
}

/**
 * Maps altitude onto the plot height with y inverted, so minAlt sits at bottom and maxAlt at top.
 * With bottom 165, top 19 and a 2000 to 3000 range, 2500 gives 92. Callers must pass maxAlt
 * greater than minAlt.
 */
private fun elevationY(bottom: Float, minAlt: Double, maxAlt: Double, top: Float, altitude: Double): Float {
    return bottom - ((altitude - minAlt) / (maxAlt - minAlt) * (bottom - top)).toFloat()
}
