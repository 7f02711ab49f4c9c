package mx.lanrilix.training.core

/**
 * One point of a route's geometry, in route order by sequence; altitudeM is null when VN Admin
 * gave none.
 */
data class RoutePoint(
    val routeId: String,
    val sequence: Int,
    val latitude: Double,
    val longitude: Double,
    val altitudeM: Double?,
)
