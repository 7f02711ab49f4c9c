/*
 * Calls MainViewModel directly, without any UI, to check the refusals that guard activation,
 * logout, access renewal, session creation and deletion. Each case sets the stored sign-in and
 * database state, makes one view-model call and compares state.message with the expected refusal,
 * or with null when the call goes through. Tests that need the network start a local backend and
 * stop it in finally; the view model is always built with the network reported down, so local
 * state decides the guards.
 */
package mx.lanrilix.training

import android.os.Looper
import java.time.Instant
import mx.lanrilix.training.core.AuthSession
import mx.lanrilix.training.core.SessionStatus
import mx.lanrilix.training.core.SyncStatus
import mx.lanrilix.training.core.TrainingMode
import mx.lanrilix.training.core.TrainingTarget
import mx.lanrilix.training.data.TrainingApi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainViewModelGuardsTest {
    private val app get() = TestSupport.app
    private val db get() = app.trainingDatabase
    private val store get() = app.trainingSessionStore
    private val api = "https://vn.example/public-api.php"
    /**
     * One day ahead; every auth() uses it as its offline limit, and one case also uses it as a
     * future expiry.
     */
    private val tomorrow = Instant.now().plusSeconds(86_400).toString()
    private val route = TrainingTarget("r-ebc-1", "Namche", "EBC", 2.8, 310.0, 10.0, 75, 1)
    /**
     * A stored sign-in for u-100 on api; status and expires are varied per test to make access
     * unusable.
     */
    private fun auth(status: String = "active", expires: String? = null) = AuthSession("u-100", "Ana", "ana", "tok", api, status, expires, tomorrow)
    /**
     * Reports the network as down before the view model is built.
     */
    private fun vm(): MainViewModel { TestSupport.online(false); return MainViewModel(app) }
    /**
     * Clears any earlier message first, so a null expectation proves that the action posted none.
     */
    private fun MainViewModel.says(message: String?, action: MainViewModel.() -> Unit) { clearMessage(); action(); assertEquals(message, state.message) }
    private val badCode = "Revisa el código. Debe verse como VN-12345-AA."

    @Test fun activateChecksCodeFormatAndServerChanges() {
        store.save(auth()); val vm = vm()
        // A finished session that is still waiting to sync.
        val s = db.finish(db.createSession(route).id)!!
        // A well-formed code for another server is refused while that session is unsynced.
        vm.says("Sincroniza tus entrenamientos con el servidor anterior antes de cambiar de servidor.") { activate("VN-10001-AB", "https://otro.example") }
        vm.says(badCode) { activate("VN-1001-AB", "https://vn.example/") }
        vm.says(badCode) { activate("VN-10001-IO", api) }
        // Once the session is synced, the server change is no longer blocked, so the next refusal
        // comes from the code's format alone.
        db.markSync(s.id, SyncStatus.SYNCED)
        vm.says(badCode) { activate("VN-10001-A", "https://otro.example") }
        val server = TestSupport.backend()
        try {
            // A lower-case code is accepted: no message appears and the request is in flight.
            vm.says(null) { activate("vn-10001-ab", server.apiUrl()) }; assertTrue(vm.state.loading)
            // Activation is complete when the new API URL is in the state and the r-ann-1 route
            // geometry is stored.
            TestSupport.waitUntil { vm.state.auth?.apiUrl == server.apiUrl() && db.routePoints("r-ann-1").isNotEmpty() }
            assertEquals("u-100", store.load()!!.userId); assertEquals(server.apiUrl(), store.ownerApiUrl())
        } finally { server.stop() }
    }

    @Test fun recoveringBlocksActivationAndLogout() {
        val server = TestSupport.backend()
        try {
            // Signs in through the API directly, so the stored access belongs to this server.
            store.save(TrainingApi().activate(server.apiUrl(), "VN-10001-AB", app.trainingDeviceKey()).auth)
            // Recovery is started while the network is on and is still running when the checks
            // below are made.
            val vm = vm(); TestSupport.online(true); vm.recoverHistory(); TestSupport.online(false)
            assertTrue(vm.state.restoring)
            val wait = "Espera a que termine la recuperación del historial."
            vm.says(wait) { activate("VN-10001-AB", server.apiUrl()) }
            // The refused logout leaves the stored sign-in in place.
            vm.says(wait) { logout() }; vm.says(wait) { renewAccess() }; assertNotNull(store.load())
            TestSupport.waitUntil { !vm.state.restoring }
            // After recovery the restore guard lifts, and activation reaches the format check.
            vm.says(badCode) { activate("VN-10001-A", server.apiUrl()) }
        } finally { server.stop() }
    }

    @Test fun logoutAndRenewWaitForTheActiveAndPendingSessions() {
        // The session is created before the view model, so the view model opens on the active
        // screen.
        store.save(auth()); db.createSession(route); val vm = vm()
        vm.says("Finaliza el entrenamiento antes de cerrar sesión.") { logout() }
        vm.says("Finaliza el entrenamiento antes de renovar el acceso.") { renewAccess() }
        assertEquals(AppScreen.ACTIVE, vm.state.screen); assertNotNull(store.load())
        // reloadLocal lets the view model see the session that was finished behind its back.
        val s = db.finish(vm.state.activeSession!!.id)!!; vm.reloadLocal()
        vm.says("Sincroniza tus entrenamientos pendientes antes de cerrar sesión.") { logout() }
        assertNotNull(store.load())
        // Unlike logout, renewal is allowed with a finished but pending session, and it goes to
        // the login screen.
        vm.renewAccess(); assertEquals(AppScreen.LOGIN, vm.state.screen)
        // With nothing left to sync, logout clears both the store and the state.
        db.markSync(s.id, SyncStatus.SYNCED); vm.logout()
        assertNull(store.load()); assertNull(vm.state.auth); assertEquals(AppScreen.LOGIN, vm.state.screen)
    }

    @Test fun aCatalogRefreshEndingAfterLogoutSavesNothing() {
        val server = TestSupport.backend()
        try {
            // Once with the catalog, once with a revoked code's 401.
            for (revoked in listOf(false, true)) {
                // Signs in again on each round, since the previous round logged out.
                TestSupport.signIn(server); val vm = vm(); TestSupport.online(true)
                if (revoked) server.revoke("VN-10001-AB")
                // Threads alive at this point, so that the new threads started by the refresh can
                // be found and joined afterwards.
                val before = Thread.getAllStackTraces().keys
                // The server answers no request while its lock is held, so logout comes first.
                synchronized(server) { vm.refreshCatalog(); vm.logout() }
                (Thread.getAllStackTraces().keys - before).filter { !it.isDaemon }.forEach { it.join(15_000) }
                // Runs whatever the refresh posted back to the main thread before the checks are
                // made.
                shadowOf(Looper.getMainLooper()).idle()
                assertNull(store.load()); assertNull(vm.state.auth); assertEquals(AppScreen.LOGIN, vm.state.screen)
            }
        } finally { server.stop() }
    }

    @Test fun createSessionNeedsAccessThatCanTrain() {
        val refuse = "Actualiza el catálogo con Internet para validar o renovar tu acceso a Training."
        store.save(auth()); val vm = vm(); vm.selectMode(free = true)
        // A revoked status refuses creation and returns no session.
        store.save(auth(status = "revoked")); vm.says(refuse) { assertNull(createSession()) }
        // An expiry one second in the past refuses in the same way.
        store.save(auth(expires = Instant.now().minusSeconds(1).toString())); vm.says(refuse) { assertNull(createSession()) }
        store.save(auth(expires = tomorrow))
        // With a future expiry the free session starts in PREPARING.
        vm.clearMessage(); vm.createSession()!!.run { assertEquals(TrainingMode.FREE, mode); assertEquals(SessionStatus.PREPARING, status) }
        assertNull(vm.state.message); assertEquals(AppScreen.ACTIVE, vm.state.screen)
    }

    @Test fun deleteSessionRefusesWhileSyncing() {
        store.save(auth()); val vm = vm()
        val s = db.finish(db.createSession(route).id)!!
        db.markSync(s.id, SyncStatus.SYNCING)
        // A SYNCING session cannot be deleted and stays in the database.
        vm.says("Esta actividad se está sincronizando. Intenta eliminarla en un momento.") { deleteSession(s) }
        assertNotNull(db.session(s.id))
        // ERROR does not block deletion, and afterwards the view model shows the history screen.
        db.markSync(s.id, SyncStatus.ERROR); vm.says(null) { deleteSession(s) }
        assertNull(db.session(s.id)); assertEquals(AppScreen.HISTORY, vm.state.screen)
    }
}
