package mx.lanrilix.training.core

/** One point of a height profile: distance along the way and its altitude, null when unknown. */
data class HeightSample(val distanceM: Double, val altitudeM: Double?)

/**
 * The recorded profile: each point at the session's distance when it was recorded, without an
 * altitude where the point had no valid one. Points stored before distances were kept take the
 * previous distance plus the way from the previous point.
 */
fun List<TrackPoint>.recordedProfile(): List<HeightSample> {
    val samples = ArrayList<HeightSample>(size)
    forEachIndexed { index, point ->
        val distance = point.distanceM ?: if (index == 0) 0.0 else {
            val previous = this[index - 1]
            samples[index - 1].distanceM +
                metresBetween(previous.latitude, previous.longitude, point.latitude, point.longitude)
        }
        samples += HeightSample(distance, point.altitudeM.takeIf { point.altitudeValid })
    }
    return samples
}
