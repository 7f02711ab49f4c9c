/*
 * Runs MainActivity inside an application that hands over an outside access, then calls
 * prepareEmbedded with three accesses in turn: none, one whose user does not match the sign-in,
 * and a matching one. The access comes from MasterTestApp's companion field, and the test changes
 * it between calls. After the matching access signs in, the server is stopped and prepareEmbedded
 * runs again offline, to check that the stored sign-in keeps the user on home.
 */
package mx.lanrilix.training

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Master's side of job 19: the application that hands its access to Training. */
class MasterTestApp : VnTrainingApplication() {
    /**
     * Returns whatever the test last put in access.
     */
    override fun masterTrainingAccess() = access
    /**
     * Static across tests, so it is cleared before launch and again in finally.
     */
    companion object { var access: MasterAccess? = null }
}

/** Job 19: Master's access enters through MainActivity.prepareEmbedded. */
@RunWith(RobolectricTestRunner::class)
@Config(application = MasterTestApp::class, qualifiers = "w411dp-h1500dp")
class MasterEntryTest {
    @get:Rule(order = 0) val applier = SnapshotApplier()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    @Test fun masterAccessSignsInAndReentersOffline() {
        val server = TestSupport.backend()
        val app = TestSupport.app; val store = app.trainingSessionStore
        TestSupport.privacySeen()
        try {
            MasterTestApp.access = null
            TestSupport.freshViewModels()
            ActivityScenario.launch(MainActivity::class.java).use { s ->
                compose.mainClock.advanceTimeBy(2_000)
                lateinit var vm: MainViewModel
                // prepareEmbedded is called on the main thread inside onActivity, next to fetching
                // the view model whose state is checked.
                s.onActivity { vm = ViewModelProvider(it)[MainViewModel::class.java]; it.prepareEmbedded() }
                assertEquals("Vuelve a Master y sincroniza para validar tu acceso. Training utiliza ese mismo acceso, sin otro código.", vm.state.embeddedError)
                assertNull(store.load())

                TestSupport.online(true)
                // The user u-200 does not match the user the sign-in resolves to, so nothing is
                // stored and an error is shown.
                MasterTestApp.access = VnTrainingApplication.MasterAccess(server.apiUrl(), "master-token-ana", "u-200")
                s.onActivity { it.prepareEmbedded() }
                TestSupport.waitUntil { vm.state.embeddedError == "La sesión de Training no corresponde a esta cuenta de Master." }
                assertNull(store.load())

                MasterTestApp.access = VnTrainingApplication.MasterAccess(server.apiUrl(), "master-token-ana", "u-100")
                s.onActivity { it.prepareEmbedded() }
                TestSupport.waitUntil { vm.state.screen == AppScreen.HOME && app.trainingDatabase.routePoints("r-ann-1").isNotEmpty() }
                compose.onNodeWithText("Campo Base Everest").assertExists()
                assertNull(vm.state.embeddedError)
                store.load()!!.run { assertEquals("u-100", userId); assertEquals(server.apiUrl(), apiUrl) }
                // The catalog fetched during embedded sign-in holds three targets.
                assertEquals(3, app.trainingDatabase.targets().size)

                compose.onNodeWithText("Perfil").performClick()
                // With the server gone and the network off, re-entry can only rely on the stored
                // sign-in.
                server.stop(); TestSupport.online(false)
                s.onActivity { it.prepareEmbedded() }
                assertEquals(AppScreen.HOME, vm.state.screen); assertNull(vm.state.embeddedError)
                assertEquals("u-100", vm.state.auth!!.userId)
                compose.onNodeWithText("Elige una experiencia").assertExists()
            }
        } finally { MasterTestApp.access = null; server.stop() }
    }
}
