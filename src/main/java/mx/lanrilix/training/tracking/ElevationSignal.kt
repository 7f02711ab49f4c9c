package mx.lanrilix.training.tracking

import android.os.SystemClock

/** Latest elevation readiness reported for a session; a reading counts for up to 15 s. */
object ElevationSignal {
    private data class Reading(
        val sessionId: String?,
        val ready: Boolean,
        val receivedAt: Long,
    )

    /**
     * One immutable reading is swapped in at a time, so readers never see a mixed session, flag
     * and time.
     */
    @Volatile private var latest = Reading(null, false, 0L)

    fun publish(sessionId: String?, ready: Boolean) {
        latest = Reading(sessionId, ready, SystemClock.elapsedRealtime())
    }

    fun isReadyFor(sessionId: String): Boolean {
        val reading = latest
        if (reading.sessionId != sessionId || !reading.ready) return false
        val age = SystemClock.elapsedRealtime() - reading.receivedAt
        // Ages use the monotonic clock. A negative age is rejected, as is one over 15 s.
        return age in 0..15_000L
    }
}
