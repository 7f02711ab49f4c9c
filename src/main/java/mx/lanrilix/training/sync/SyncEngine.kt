/*
 * Only one pass runs at a time, because an atomic flag is taken on entry and released in finally.
 * Each pending session is marked SYNCING, then SYNCED or ERROR. The stored credentials are
 * compared with the ones loaded at the start before and after each upload, so a sign-out or
 * account change stops the pass and asks for a retry.
 */
package mx.lanrilix.training.sync

import java.util.concurrent.atomic.AtomicBoolean
import mx.lanrilix.training.VnTrainingApplication
import mx.lanrilix.training.core.AuthSession
import mx.lanrilix.training.core.SyncStatus
import mx.lanrilix.training.data.ApiException

/**
 * Uploads each pending session to the training API in chunks of points.
 * Returns true when the sync should be retried later.
 */
object SyncEngine {
    private val running = AtomicBoolean(false)

    fun run(app: VnTrainingApplication, cancelled: () -> Boolean = { false }): Boolean {
        // A second concurrent call returns false at once without touching the database, and only
        // the caller that set the flag clears it.
        if (!running.compareAndSet(false, true)) return false
        return try {
            // With no stored session nothing is uploaded and no retry is requested.
            val auth = app.trainingSessionStore.load() ?: return false
            var needsRetry = false
            for (session in app.trainingDatabase.pendingSessions()) {
                // After cancellation the remaining sessions are skipped without any status change.
                if (cancelled()) continue
                // If the stored credentials differ from those loaded at the start, the pass stops
                // and returns true so a later run uses the current ones.
                if (!sameAccess(app, auth)) return true
                app.trainingDatabase.markSync(session.id, SyncStatus.SYNCING)
                try {
                    // A session with no points still sends one empty chunk at index 0 with
                    // finalize set.
                    if (session.pointCount == 0) {
                        app.trainingApi.syncChunk(
                            auth, app.trainingDeviceKey(), session, emptyList(), 0, finalize = true,
                        )
                    } else {
                        var nextIndex = 0
                        while (!cancelled() && nextIndex < session.pointCount) {
                            val source = app.trainingDatabase.points(session.id, nextIndex, 500)
                            // Example: with pointCount 1200 the reads start at 0, 500 and 1000,
                            // and only the third gives 1000 + 200 >= 1200 and is sent as finished.
                            val finished = nextIndex + source.size >= session.pointCount
                            app.trainingApi.syncChunk(
                                auth, app.trainingDeviceKey(), session, source, nextIndex, finished,
                            )
                            nextIndex += source.size
                            // An empty read does not advance nextIndex, so this break keeps the
                            // loop from repeating the same request.
                            if (source.isEmpty()) break
                        }
                    }
                    if (!sameAccess(app, auth)) return true
                    // A cancelled loop may stop before the finishing chunk, so the session is left
                    // SYNCING instead of SYNCED.
                    if (!cancelled()) {
                        app.trainingDatabase.markSync(session.id, SyncStatus.SYNCED)
                    }
                } catch (error: Exception) {
                    if (!sameAccess(app, auth)) return true
                    // On 401 or 403 the stored session is saved as revoked, so that this failure
                    // is not retried.
                    if (error is ApiException && error.status in listOf(401, 403)) {
                        app.trainingSessionStore.save(auth.copy(activationStatus = "revoked"))
                        needsRetry = false
                    } else {
                        needsRetry = true
                    }
                    app.trainingDatabase.markSync(session.id, SyncStatus.ERROR, error.message)
                }
            }
            needsRetry
        } finally {
            running.set(false)
        }
    }

    /**
     * Returns false when no session is stored; otherwise it needs user id, API URL and token all
     * unchanged.
     */
    internal fun sameAccess(app: VnTrainingApplication, auth: AuthSession): Boolean {
        val current = app.trainingSessionStore.load() ?: return false
        return current.userId == auth.userId &&
            current.apiUrl == auth.apiUrl && current.token == auth.token
    }
}
