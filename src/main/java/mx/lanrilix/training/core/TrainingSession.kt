/*
 * Holds a training session's target figures, recorded progress and status, and works out total
 * active time from stored and running milliseconds.
 */
package mx.lanrilix.training.core

data class TrainingSession(
    val id: String,
    val targetId: String,
    val targetName: String,
    val targetDistanceKm: Double,
    val targetGainM: Double,
    val targetLossM: Double,
    val targetMinutes: Int,
    val startedAt: Long,
    val finishedAt: Long?,
    val lastResumedAt: Long?,
    val activeElapsedMs: Long,
    val status: SessionStatus,
    val distanceM: Double,
    val elevationGainM: Double,
    val elevationLossM: Double,
    val routeDriftM: Double?,
    val syncStatus: SyncStatus,
    val pointCount: Int,
    val mode: TrainingMode = TrainingMode.ROUTE,
    val experience: String = "",
    val maxElevationM: Double? = null,
    val targetMaxElevationM: Double? = null,
    val similarityPercent: Int? = null,
) {
    fun elapsedAt(now: Long = System.currentTimeMillis()): Long {
        // Only an ACTIVE session with a resume time adds running time, and a now before
        // lastResumedAt counts as zero; e.g. 60000 stored, resumed at 1000, now 6000 gives 65000.
        val running = if (status == SessionStatus.ACTIVE && lastResumedAt != null) {
            (now - lastResumedAt).coerceAtLeast(0L)
        } else {
            0L
        }
        return activeElapsedMs + running
    }
}
