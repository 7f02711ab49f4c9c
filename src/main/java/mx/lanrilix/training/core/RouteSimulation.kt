package mx.lanrilix.training.core

import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Lays a route out by distance: distancesM holds, for each route point, the metres from the start
 * along the route, and position finds where a given distance travelled falls on it.
 */
class RouteSimulation(private val route: List<RoutePoint>) {
    val distancesM: List<Double> = buildList {
        route.forEachIndexed { index, point ->
            add(if (index == 0) 0.0 else last() + route[index - 1].let {
                metresBetween(it.latitude, it.longitude, point.latitude, point.longitude)
            })
        }
    }

    val totalM: Double = distancesM.lastOrNull() ?: 0.0

    val hasCompleteElevation: Boolean =
        route.size >= 2 && route.all { it.altitudeM?.isFinite() == true }

    /** segmentEnd is the index of the point being approached, fraction the share of that segment. */
    data class Position(val segmentEnd: Int, val fraction: Double)

    /**
     * Null for a route of fewer than two points. The distance is held between the start and the
     * end, so a session longer than the route stops at its last point.
     */
    fun position(travelledM: Double): Position? {
        if (route.size < 2) return null
        val travelled = travelledM.takeIf { it.isFinite() }?.coerceIn(0.0, totalM) ?: 0.0
        val end = (1 until route.size).firstOrNull { distancesM[it] >= travelled } ?: route.lastIndex
        val length = distancesM[end] - distancesM[end - 1]
        return Position(end, if (length > 0.0) (travelled - distancesM[end - 1]) / length else 0.0)
    }
}

/** Great-circle distance in metres between two coordinates. */
internal fun metresBetween(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
    val dLat = Math.toRadians(lat2 - lat1)
    val dLon = Math.toRadians(lon2 - lon1)
    val a = sin(dLat / 2) * sin(dLat / 2) +
        cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2) * sin(dLon / 2)
    return 2 * 6_371_000.0 * asin(sqrt(a.coerceIn(0.0, 1.0)))
}
