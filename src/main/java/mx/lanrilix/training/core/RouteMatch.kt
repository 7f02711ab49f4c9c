package mx.lanrilix.training.core

/**
 * The route a free session came closest to: percent is its completion against that route, goals
 * how many goals (distance, and ascent when the route climbs) were compared, and score the
 * similarity that ranks the routes.
 */
data class RouteMatch(
    val target: TrainingTarget,
    val percent: Int,
    val goals: Int,
    val score: Double,
)
