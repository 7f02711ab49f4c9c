/*
 * Holds one recorded position sample of a session; distance is optional and altitude may be
 * flagged invalid.
 */
package mx.lanrilix.training.core

data class TrackPoint(
    val sessionId: String,
    val sequence: Int,
    val latitude: Double,
    val longitude: Double,
    val altitudeM: Double,
    val accuracyM: Float,
    val recordedAt: Long,
    val distanceM: Double? = null,
    val altitudeValid: Boolean = true,
)
