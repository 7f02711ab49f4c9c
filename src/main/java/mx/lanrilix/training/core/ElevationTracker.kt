package mx.lanrilix.training.core

import kotlin.math.abs

/** Converts raw Android altitude readings into stable relative elevation changes in metres. */
class ElevationTracker {
    /**
     * One calibration reading with its timestamp, used to drop readings older than the 24 s
     * window.
     */
    private data class Sample(val altitude: Double, val time: Long)

    private val recent = ArrayDeque<Double>()
    private val calibration = ArrayDeque<Sample>()
    private var anchor: Double? = null
    private var lastTime: Long? = null
    private var lastRaw: Double? = null
    /** Stable altitude suitable for display, or null while the receiver is still calibrating. */
    var altitudeM: Double? = null
        private set

    val isReady: Boolean get() = anchor != null

    /** Starts relative counters from the current live altitude. */
    fun beginMeasurement() {
        if (isReady) {
            anchor = altitudeM
        }
    }

    fun reset() {
        recent.clear(); calibration.clear(); anchor = null
        lastTime = null; lastRaw = null; altitudeM = null
    }

    /** Adds one Android location altitude and returns climbed and descended metres. */
    fun add(rawAltitudeM: Double?, verticalAccuracyM: Float?, timeMs: Long): Pair<Double, Double> {
        // Out-of-order or repeated timestamps are ignored without touching any state.
        if (lastTime?.let { timeMs <= it } == true) return 0.0 to 0.0
        // A gap over 30 s restarts calibration, since the old anchor may no longer match.
        if (lastTime?.let { timeMs - it > 30_000L } == true) reset()
        if (rawAltitudeM == null || !rawAltitudeM.isFinite()) return 0.0 to 0.0
        // Readings with a vertical accuracy above 15 m are treated as unreliable and restart tracking.
        if (verticalAccuracyM != null &&
            (!verticalAccuracyM.isFinite() || verticalAccuracyM < 0f || verticalAccuracyM > 15f)
        ) { reset(); return 0.0 to 0.0 }
        val previousRaw = lastRaw
        val elapsedS = lastTime?.let { (timeMs - it) / 1000.0 }
        // Reject exceptional vertical movement between consecutive readings.
        if (previousRaw != null && elapsedS != null && abs(rawAltitudeM - previousRaw) > maxOf(8.0, elapsedS * 2.5)) {
            // Tracking restarts, but this reading is still stored and seeds the new calibration.
            reset()
        }
        lastTime = timeMs; lastRaw = rawAltitudeM

        if (!isReady) {
            calibration.addLast(Sample(rawAltitudeM, timeMs))
            while (calibration.size > 1 && timeMs - calibration.first().time > 24_000L) calibration.removeFirst()
            val calibrated = calibration.map { it.altitude }.sorted()
            val spread = calibrated.lastOrNull()?.minus(calibrated.firstOrNull() ?: return 0.0 to 0.0)
                ?: return 0.0 to 0.0
            val elapsedCalibration = timeMs - calibration.first().time
            // Keep up to 24 seconds of readings; the anchor is the median once at least five readings
            // spanning 15 seconds agree within 3 m.
            if (calibration.size < 5 || elapsedCalibration < 15_000L || spread > 3.0) return 0.0 to 0.0
            // Median of the window; with six sorted readings index 3 is taken.
            val start = calibrated[calibrated.size / 2]; anchor = start; altitudeM = start
            // Prefilling the median buffer lets output start on the next reading instead of after
            // three.
            repeat(3) { recent.addLast(start) }; calibration.clear()
            return 0.0 to 0.0
        }

        recent.addLast(rawAltitudeM)
        if (recent.size > 3) recent.removeFirst()
        if (recent.size < 3) return 0.0 to 0.0
        // A three-sample median removes isolated GPS altitude spikes. The exponential moving average
        // smooths continuous jitter before applying a small deadband so stationary altitude is stable.
        val median = recent.sorted()[1]
        // Equal weighting: previous 100 m and median 104 m give 102 m.
        val stable = altitudeM?.let { it * 0.5 + median * 0.5 } ?: median
        altitudeM = stable
        val previous = anchor ?: run { anchor = stable; return 0.0 to 0.0 }
        val change = stable - previous
        // Changes under 2 m keep the old anchor, so slow drift accumulates until it crosses the
        // deadband.
        if (abs(change) < 2.0) return 0.0 to 0.0
        anchor = stable
        // Returns (climb, 0) or (0, descent); both values are never positive together.
        return if (change > 0) change to 0.0 else 0.0 to -change
    }
}
