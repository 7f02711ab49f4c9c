/*
 * Runs SyncEngine against a local backend after signing in with a seeded code and saving the auth
 * in the app's session store. Pending sessions are written with restoreActivity and then set back
 * to PENDING. Each test then reads the server's stored copy and the local sync status and error
 * text. The tests expect SyncEngine.run to return false when nothing is left to retry (everything
 * sent, or access revoked). They expect true after a network failure or a change of account during
 * the run.
 */
package mx.lanrilix.training.sync

import java.util.UUID
import mx.lanrilix.training.TestSupport
import mx.lanrilix.training.core.AuthSession
import mx.lanrilix.training.core.SessionStatus
import mx.lanrilix.training.core.SyncStatus
import mx.lanrilix.training.core.TrackPoint
import mx.lanrilix.training.core.TrainingSession
import mx.lanrilix.training.data.TrainingApi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import vnadmin.VnAdminServer

@RunWith(RobolectricTestRunner::class)
class SyncEngineRulesTest {
    private val app get() = TestSupport.app
    private val db get() = app.trainingDatabase
    private fun signIn(server: VnAdminServer): AuthSession =
        TrainingApi().activate(server.apiUrl(), "VN-10001-AB", app.trainingDeviceKey()).auth.also { app.trainingSessionStore.save(it) }
    private var started = 1_000L

    private fun pending(points: Int): TrainingSession {
        val s = TrainingSession(UUID.randomUUID().toString(), "r-ebc-1", "Namche", 2.8, 310.0, 10.0, 75, started++, started + 60_000,
            null, 60_000, SessionStatus.FINISHED, 2800.0, 300.0, 5.0, null, SyncStatus.PENDING, points)
        // restoreActivity stores a session as SYNCED, so markSync puts it back to PENDING for the
        // engine to pick up.
        assertTrue(db.restoreActivity(s, (0 until points).map { TrackPoint(s.id, it, 27.8 + it * 1e-5, 86.7, 3440.0, 4f, it.toLong()) }))
        db.markSync(s.id, SyncStatus.PENDING)
        return s
    }
    private fun status(s: TrainingSession) = db.session(s.id)!!.syncStatus
    private fun error(s: TrainingSession) =
        db.readableDatabase.rawQuery("SELECT last_sync_error FROM sessions WHERE id=?", arrayOf(s.id)).use { it.moveToFirst(); it.getString(0) }

    @Test fun pendingSessionsAreUploadedInChunksAndMarkedSynced() {
        val server = TestSupport.backend()
        try {
            // The 1200-point session must arrive complete, its last point carrying sequence 1199,
            // and the 0-point session must still be sent and finalized.
            signIn(server); val big = pending(1200); val none = pending(0)
            assertFalse(SyncEngine.run(app))
            server.storedSession(big.id).run {
                assertEquals(1200, getInt("pointCount")); assertTrue(getBoolean("finalized"))
                val points = getJSONArray("points"); assertEquals(1199, points.getJSONObject(1199).getInt("sequence"))
            }
            server.storedSession(none.id).run { assertEquals(0, getInt("pointCount")); assertTrue(getBoolean("finalized")) }
            assertEquals(SyncStatus.SYNCED, status(big)); assertEquals(SyncStatus.SYNCED, status(none))
            assertTrue(db.pendingSessions().isEmpty())
        } finally { server.stop() }
    }

    @Test fun revokedAccessStopsRetryingWhileNetworkErrorsRetry() {
        val server = TestSupport.backend()
        val auth = try {
            signIn(server).also {
                // After the server revokes the code, the engine is expected to save the revoked
                // status locally and mark the session ERROR with the server's text. Nothing is
                // stored on the server, and run answers false, so no retry follows.
                val s = pending(3); server.revoke("VN-10001-AB")
                assertFalse(SyncEngine.run(app))
                assertEquals("revoked", app.trainingSessionStore.load()!!.activationStatus)
                assertEquals(SyncStatus.ERROR, status(s)); assertEquals("Este acceso fue revocado.", error(s))
                assertNull(server.storedSession(s.id))
            }
        } finally { server.stop() }
        // With the server stopped, the active auth is put back and the session set to PENDING
        // again. The network failure is expected to leave ERROR and the activation still active,
        // while run answers true so a retry follows.
        app.trainingSessionStore.save(auth); val s = db.pendingSessions().single(); db.markSync(s.id, SyncStatus.PENDING)
        assertTrue(SyncEngine.run(app))
        assertEquals(SyncStatus.ERROR, status(s)); assertEquals("active", app.trainingSessionStore.load()!!.activationStatus)
    }

    @Test fun aChangeOfAccountMidRunStops() {
        val server = TestSupport.backend()
        try {
            val auth = signIn(server); val first = pending(1); val second = pending(1)
            var calls = 0
            // On its second call the callback saves a different user and token. The engine is
            // expected to stop before uploading the second session, leave it PENDING and answer
            // true.
            assertTrue(SyncEngine.run(app) {
                if (++calls == 2) app.trainingSessionStore.save(auth.copy(userId = "u-200", token = "otro")); false
            })
            assertNotEquals(SyncStatus.SYNCED, status(first))
            assertEquals(SyncStatus.PENDING, status(second)); assertNull(server.storedSession(second.id))
        } finally { server.stop() }
    }
}
