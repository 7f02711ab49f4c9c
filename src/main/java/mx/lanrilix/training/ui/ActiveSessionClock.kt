/*
 * Produces a ticking elapsed-time state that restarts whenever the session id, status, resume time
 * or banked elapsed time changes.
 */
package mx.lanrilix.training.ui

import android.os.SystemClock

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.produceState

import kotlinx.coroutines.delay

import mx.lanrilix.training.core.SessionStatus
import mx.lanrilix.training.core.TrainingSession

/** Advances the active elapsed time on each whole second while the session is active. */
@Composable
fun rememberActiveElapsed(session: TrainingSession): State<Long> = produceState(
    initialValue = session.elapsedAt(),
    session.id,
    session.status,
    session.lastResumedAt to session.activeElapsedMs,
) {
    val base = session.elapsedAt()
    val start = SystemClock.elapsedRealtime()
    value = base
    while (session.status == SessionStatus.ACTIVE) {
        // Sleeps to the next whole second: at 2,300 ms it waits 700 ms.
        delay((1_000 - value % 1_000).coerceAtLeast(1))
        // Measured from the captured monotonic start rather than summing delays, so late wakeups
        // do not accumulate drift.
        value = base + (SystemClock.elapsedRealtime() - start)
    }
}
