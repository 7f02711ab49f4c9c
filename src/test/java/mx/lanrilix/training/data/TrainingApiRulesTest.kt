/*
 * Checks TrainingApi against a local backend started by TestSupport. It covers how server error
 * answers become ApiException with the server's text and HTTP status, and which addresses and
 * blank fields are refused before any request is made. It also checks how recoverHistory brings
 * back lost sessions. Each test stops its backend in finally, so a failing assertion does not
 * leave a server running. The history test writes through the app's trainingDatabase to set up
 * synced, user-deleted and lost sessions before asking for recovery.
 */
package mx.lanrilix.training.data

import mx.lanrilix.training.TestSupport
import mx.lanrilix.training.core.SyncStatus
import mx.lanrilix.training.core.TrackPoint
import mx.lanrilix.training.core.TrainingMode
import mx.lanrilix.training.core.TrainingSession
import mx.lanrilix.training.core.TrainingTarget
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TrainingApiRulesTest {
    private val api = TrainingApi()
    /**
     * Runs the block, asserts that it throws ApiException, and returns that exception so the
     * caller can check its message and status in a run block.
     */
    private fun fails(block: () -> Unit) = assertThrows(ApiException::class.java) { block() }

    @Test fun serverErrorsBecomeApiExceptionsWithTheirTextAndStatus() {
        val server = TestSupport.backend()
        try {
            val url = server.apiUrl()
            fails { api.activate(url, "VN-99999-AB", "k") }.run { assertEquals("Código no encontrado. Revísalo con tu guía.", message); assertEquals(404, status) }
            fails { api.activate(url, "VN-10003-EF", "k") }.run { assertEquals("Este acceso fue revocado.", message); assertEquals(403, status) }
            // A HEAD request to health is expected to give the generic connection text rather than
            // a server-specific one, while the 405 status is still kept.
            fails { api.request("$url?action=health", "HEAD") }.run { assertEquals("No se pudo conectar con VN Admin.", message); assertEquals(405, status) }
            // The code is given in lower case and must still activate, so letter case must not
            // block the lookup.
            api.activate(url, "vn-10002-cd", "k").run {
                assertEquals("u-200", auth.userId); assertEquals(url, auth.apiUrl); assertEquals("active", auth.activationStatus)
                assertNull(auth.expiresAt); assertNotNull(auth.offlineUntil); assertTrue(auth.canTrain()); assertEquals(3, targets.size)
            }
            // Name and phone are padded with spaces; the stored request is expected to hold them
            // trimmed.
            api.requestAccess(url, " Ana ", " 555 ", "")
            server.accessRequests().single().run { assertEquals("Ana", getString("name")); assertEquals("555", getString("whatsapp")) }
            fails { api.activateFromMaster(url, "otro") }.run { assertEquals("Sesión de Master no válida.", message); assertEquals(401, status) }
            api.activateFromMaster(url, "master-token-ana").auth.run { assertEquals("u-100", userId); assertEquals(url, apiUrl) }
        } finally { server.stop() }
        // A second backend whose seed turns embeddedTraining off; activating from Master is then
        // expected to fail with 404 and a text naming the server's version.
        val old = TestSupport.backend { it.getJSONObject("capabilities").put("embeddedTraining", false) }
        try {
            fails { api.activateFromMaster(old.apiUrl(), "master-token-ana") }.run {
                assertEquals(404, status); assertTrue(message, message!!.startsWith("VN Admin 2.2.0 no tiene disponible Training integrado."))
            }
        } finally { old.stop() }
    }

    @Test fun unsafeAddressesAndBlankRequestsAreRefusedBeforeAnyRequest() {
        // Each of the three calls must refuse a plain-HTTP address and an address without a
        // scheme. Each refusal has status 0, which the test expects when no HTTP answer was
        // received.
        listOf<(String) -> Unit>({ api.activate(it, "VN-10001-AB", "k") }, { api.activateFromMaster(it, "t") },
            { api.requestAccess(it, "Ana", "555", "") }).forEach { call ->
            fails { call("http://localhost/public-api.php") }.run { assertEquals("VN Admin debe usar una conexión HTTPS.", message); assertEquals(0, status) }
            fails { call("localhost/public-api.php") }.run { assertEquals("La dirección de VN Admin no es válida.", message); assertEquals(0, status) }
        }
        // A name or WhatsApp that is blank after trimming must throw IllegalArgumentException, not
        // ApiException. No backend runs in this test, so the check has to happen locally.
        listOf("Ana" to " ", " " to "555").forEach { (name, phone) ->
            assertEquals("Ingresa tu nombre y WhatsApp.",
                assertThrows(IllegalArgumentException::class.java) { api.requestAccess("https://localhost/public-api.php", name, phone, "G") }.message)
        }
    }

    @Test fun recoveredHistoryComesBackAsItWentAndOnlyWhereAllowed() {
        val server = TestSupport.backend()
        try {
            val app = TestSupport.app; val db = app.trainingDatabase; val key = app.trainingDeviceKey()
            val activation = api.activate(server.apiUrl(), "VN-10001-AB", key); val auth = activation.auth
            db.replaceTargets(activation.targets)
            // Records three points with the middle one's altitude marked invalid, finishes the
            // session and uploads all its points as one final chunk, at offset 0 with finalize
            // true.
            fun finished(t: TrainingTarget, mode: TrainingMode): TrainingSession {
                val s = db.createSession(t, mode = mode)
                (0..2).forEach { db.appendPoint(TrackPoint(s.id, it, 27.8 + it * 1e-4, 86.7, 3440.5 + it, 4.5f, 1_000L + it, altitudeValid = it != 1), 1400.0 * it, 155.0 * it, 2.0 * it) }
                return db.finish(s.id)!!.also { api.syncChunk(auth, key, it, db.points(it.id), 0, true) }
            }
            val route = activation.targets.first { it.id == "r-ebc-2" }
            val kept = finished(route, TrainingMode.ROUTE); val deleted = finished(route, TrainingMode.ROUTE)
            val lost = listOf(finished(route, TrainingMode.ROUTE), finished(TrainingTarget("", "Libre", "", 0.0, 0.0, 0.0, 0, 1), TrainingMode.FREE))
            // The free session started with an empty target and is expected to be matched to
            // r-ebc-1 with a similarity percent on finish. The route session is expected to carry
            // the target's maximum elevation.
            assertEquals("r-ebc-1", lost[1].targetId); assertNotNull(lost[1].similarityPercent); assertNotNull(lost[0].targetMaxElevationM)
            val pointsOf = lost.associate { it.id to db.points(it.id) }
            // kept is marked synced locally and deleted goes through deleteHistory. Recovery must
            // leave kept as it is and must never bring deleted back.
            db.markSync(kept.id, SyncStatus.SYNCED); assertTrue(db.deleteHistory(deleted.id))
            // Removes the rows directly, bypassing deleteHistory, so the sessions count as lost
            // rather than deleted by the user.
            fun lose() = lost.forEach { db.writableDatabase.delete("sessions", "id=?", arrayOf(it.id)) }

            // A callback that always answers false lets nothing through, so 0 sessions are
            // restored and neither lost session reappears.
            lose(); assertEquals(0, recoverHistory(api, auth, key, db) { false })
            lost.forEach { assertNull(db.session(it.id)) }
            var calls = 0
            // calls++ < 3 answers true three times and false after that. Those three answers are
            // expected to restore the first lost session but not the second.
            assertEquals(1, recoverHistory(api, auth, key, db) { calls++ < 3 })
            assertNotNull(db.session(lost[0].id)); assertNull(db.session(lost[1].id))

            // With a callback that always answers true, both lost sessions return equal to what
            // was uploaded, points included, except that their status is now SYNCED.
            lose(); assertEquals(2, recoverHistory(api, auth, key, db) { true })
            lost.forEach { assertEquals(it.copy(syncStatus = SyncStatus.SYNCED), db.session(it.id)); assertEquals(pointsOf[it.id], db.points(it.id)) }
            assertNull(db.session(deleted.id)); assertEquals(kept.copy(syncStatus = SyncStatus.SYNCED), db.session(kept.id))
        } finally { server.stop() }
    }
}
