/*
 * Keeps one volatile snapshot of GPS health, replaced whole by start, fix, error or stop, which
 * warning reads once to pick a message for a recording id, or null when positions are fresh.
 */
package mx.lanrilix.training.tracking

import android.os.SystemClock

/** In-process GPS health signal for the active recording. */
object TrackingSignal {
    private data class Reading(val id: String?, val since: Long, val fixAt: Long?, val error: String?)
    @Volatile
    private var latest = Reading(null, 0L, null, null)

    fun start(id: String?) { latest = Reading(id, SystemClock.elapsedRealtime(), null, null) }
    fun stop() { latest = Reading(null, 0L, null, null) }
    /**
     * A fix keeps the original start time and clears any earlier error.
     */
    fun fix(id: String) { latest = Reading(id, latest.since, SystemClock.elapsedRealtime(), null) }
    fun error(message: String?) { latest = latest.copy(error = message) }

    fun warning(id: String): String? {
        val reading = latest
        val now = SystemClock.elapsedRealtime()
        return when {
            // After stop the id is null, so any recording gets the waiting message.
            reading.id != id -> "Esperando conexión con el GPS…"
            reading.error != null -> reading.error
            // Staleness is checked before the no-fix case, so a recording with no fix 31 s after
            // start shows the stale-position hint.
            now - (reading.fixAt ?: reading.since) > 30_000L ->
                "Sin posiciones GPS recientes. Busca cielo abierto y revisa el ahorro de energía."
            reading.fixAt == null -> "Esperando una posición GPS precisa…"
            else -> null
        }
    }
}
