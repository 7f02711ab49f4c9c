/*
 * Drives account-related user journeys of MainActivity under Robolectric, mostly against a local
 * VN Admin backend that each test starts and stops in a finally block. Each test seeds state
 * through TestSupport, the session store and the training database. It then calls launch, which
 * resets view models, starts the activity, advances the Compose clock and hands the MainViewModel
 * to a block of UI steps. Checks combine on-screen text found through Compose semantics with the
 * persisted session, database rows and view-model state.
 */
package mx.lanrilix.training

import android.os.Looper
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import java.time.Duration
import java.time.Instant
import mx.lanrilix.training.core.AuthSession
import mx.lanrilix.training.core.SyncStatus
import mx.lanrilix.training.core.TrainingTarget
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import vnadmin.VnAdminServer

/** Jobs 2-6, 16 and 17 (JOBS.md), each started where its user starts it in MainActivity. */
@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {
    /**
     * With order 0 this rule is the outer one, so JUnit sets it up before the compose rule and
     * releases it after.
     */
    @get:Rule(order = 0) val applier = SnapshotApplier()
    /**
     * An empty compose rule starts no activity itself; each test starts MainActivity through
     * launch, and this rule only reaches the Compose content that activity sets.
     */
    @get:Rule(order = 1) val compose = createEmptyComposeRule()
    /**
     * These getters read TestSupport.app on every access, so they follow whichever app instance is
     * current rather than one captured at construction.
     */
    private val app get() = TestSupport.app
    private val db get() = app.trainingDatabase
    private val store get() = app.trainingSessionStore
    /**
     * Fixed when the test instance is built, one day (86,400 seconds) after now, in Instant's
     * ISO-8601 text form.
     */
    private val tomorrow = Instant.now().plusSeconds(86_400).toString()
    /**
     * A fresh AuthSession on every access, with its offline window ending tomorrow, used by tests
     * that skip the real sign-in.
     */
    private val fakeAuth get() = AuthSession("u-100", "Ana Torres", "ana.torres", "tok", "https://localhost/public-api.php", offlineUntil = tomorrow)
    /**
     * The qualifier gives a 411dp by 1500dp screen, so long lists are laid out without scrolling;
     * job 3 scrolls explicitly instead.
     */
    private companion object { const val TALL = "w411dp-h1500dp" } // Not on job 3: with a size qualifier, a text field in a dialog never idles (robolectric#8460).
    /**
     * A target that the backend catalog does not contain, so tests can see a refresh replace or
     * clear it and can open a session on it.
     */
    private val stale = TrainingTarget("r-old", "Tramo viejo", "Langtang", 3.0, 200.0, 50.0, 60, 1)

    private fun signIn(server: VnAdminServer) = TestSupport.signIn(server)
    private fun privacySeen() = TestSupport.privacySeen()
    /**
     * View models are reset before each launch, so a second launch in one test starts from
     * persisted data only; use closes the scenario after the block.
     */
    private fun launch(block: (MainViewModel) -> Unit) {
        TestSupport.freshViewModels()
        ActivityScenario.launch(MainActivity::class.java).use { s ->
            compose.mainClock.advanceTimeBy(2_000)
            lateinit var vm: MainViewModel
            // onActivity runs the callback before returning, so vm is assigned before block reads
            // it.
            s.onActivity { vm = ViewModelProvider(it)[MainViewModel::class.java] }
            block(vm)
        }
    }
    private fun click(text: String) = compose.onNodeWithText(text).performClick()
    private fun refresh() = compose.onNodeWithContentDescription("Actualizar").performClick()
    /**
     * onAllNodesWithText returns an empty list instead of failing when nothing matches, which lets
     * shows poll this until text appears.
     */
    private fun has(text: String, substring: Boolean = false) = compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    private fun shows(text: String, substring: Boolean = false) = TestSupport.waitUntil { has(text, substring) }
    /**
     * Checks once with no waiting, so callers call shows first when the screen must settle.
     */
    private fun gone(text: String) = compose.onNodeWithText(text).assertDoesNotExist()
    /**
     * Needs exactly one scrollable container on screen; the target node is then scrolled into view
     * inside it.
     */
    private fun scrollTo(text: String) = compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text))
    /**
     * Top edge in root coordinates; a smaller value means higher on screen, which tests use to
     * check list order.
     */
    private fun top(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

    /**
     * An unknown code must show an error and store nothing; the same form then succeeds with a
     * known code typed in lowercase.
     */
    @Config(qualifiers = TALL) @Test fun job2_signInWithCodeOpensModesAndStoresTheAccount() {
        val server = TestSupport.backend()
        try {
            launch { vm ->
                TestSupport.online(true)
                // This field takes the base URL, so the public-api.php suffix is stripped and a
                // trailing slash kept.
                compose.onNodeWithText("Servidor VN Admin").performTextReplacement(server.apiUrl().removeSuffix("/public-api.php") + "/")
                compose.onNodeWithText("Código de acceso").performTextInput("VN-99999-AB")
                click("Activar")
                shows("Código no encontrado. Revísalo con tu guía."); click("Entendido")
                assertNull(store.load())
                compose.onNodeWithText("Código de acceso").performTextReplacement("vn-10001-ab")
                click("Activar")
                // The recovery flag is keyed by API URL and user id; the wait ends only when it is
                // set, restoring is over, and all three routes have points.
                val flag = "metadata-v1:${server.apiUrl()}:u-100"
                TestSupport.waitUntil {
                    TestSupport.preferences("training_recovery").getBoolean(flag, false) && !vm.state.restoring &&
                        listOf("r-ebc-1", "r-ebc-2", "r-ann-1").all { db.routePoints(it).isNotEmpty() }
                }
                shows("Modo Ruta"); assertEquals(AppScreen.MODES, vm.state.screen)
                store.load()!!.run { assertEquals("u-100", userId); assertEquals(server.apiUrl(), apiUrl); assertTrue(canTrain()) }
                // Targets are expected in id order, not in catalog order.
                assertEquals(listOf("r-ann-1", "r-ebc-1", "r-ebc-2"), db.targets().map { it.id })
                assertEquals(10, db.routePoints("r-ebc-2").size)
            }
        } finally { server.stop() }
    }

    /**
     * Sending with only a name must show a validation message and leave the server's request list
     * empty.
     */
    @Test fun job3_accessRequestReachesVnAdmin() {
        val server = TestSupport.backend()
        try {
            launch {
                scrollTo("Servidor VN Admin"); compose.onNodeWithText("Servidor VN Admin").performTextReplacement(server.apiUrl())
                scrollTo("No tengo código · Solicitar acceso"); click("No tengo código · Solicitar acceso")
                compose.onNodeWithText("Nombre").performTextInput("Ana Torres")
                click("Enviar solicitud"); shows("Ingresa tu nombre y WhatsApp.")
                assertTrue(server.accessRequests().isEmpty())
                // Surrounding spaces are expected to be trimmed before sending, while inner spaces
                // are kept.
                compose.onNodeWithText("WhatsApp").performTextInput(" 55 1234 5678 ")
                compose.onNodeWithText("Expedición o grupo (opcional)").performTextInput("EBC 2026")
                click("Enviar solicitud"); shows("Solicitud recibida.", substring = true)
                server.accessRequests().single().run {
                    assertEquals("Ana Torres", getString("name")); assertEquals("55 1234 5678", getString("whatsapp")); assertEquals("EBC 2026", getString("groupName"))
                }
            }
        } finally { server.stop() }
    }

    @Config(qualifiers = TALL) @Test fun job4_modesOpenRouteOrFreeTraining() {
        store.save(fakeAuth); privacySeen()
        launch {
            click("Modo Ruta"); shows("Elige una experiencia"); gone("Iniciar entrenamiento libre")
            // Inicio returns to the mode picker, and each mode must show only its own entry
            // screen.
            click("Inicio"); click("Modo Libre"); shows("Iniciar entrenamiento libre"); gone("Elige una experiencia")
        }
    }

    @Config(qualifiers = TALL) @Test fun job5_browseExperiencesRoutesAndARoute() {
        val server = TestSupport.backend()
        try {
            signIn(server); privacySeen()
            launch {
                click("Modo Ruta"); shows("Annapurna")
                // Annapurna must be listed above Campo Base Everest.
                assertTrue(top("Annapurna") < top("Campo Base Everest"))
                shows("Namche Bazaar – Syangboche · Syangboche – Hotel Everest View")
                click("Campo Base Everest"); shows("Namche Bazaar – Syangboche"); gone("Ghorepani – Poon Hill")
                assertTrue(top("Namche Bazaar – Syangboche") < top("Syangboche – Hotel Everest View"))
                click("Syangboche – Hotel Everest View"); shows("Iniciar entrenamiento"); shows("3880 m s. n. m.")
                compose.onNodeWithContentDescription("Simulación por distancia", substring = true).assertExists()
                compose.onNodeWithContentDescription("Perfil completo de altura", substring = true).assertExists()
            }
        } finally { server.stop() }
    }

    @Config(qualifiers = TALL) @Test fun job5_emptyStatesWhenTheCatalogLosesItsRoutes() {
        // The backend's catalog has its routes replaced by an empty array, while the stale row is
        // seeded locally.
        val server = TestSupport.backend { it.put("routes", JSONArray()) }
        try {
            signIn(server); db.replaceTargets(listOf(stale)); privacySeen()
            launch {
                click("Modo Ruta"); click("Langtang"); shows("Tramo viejo")
                // Before this refresh the list comes from the seeded stale row; refreshing online
                // replaces it with the empty catalog and clears the table.
                TestSupport.online(true); refresh()
                shows("No hay rutas disponibles"); assertTrue(db.targets().isEmpty())
                compose.onNodeWithContentDescription("Volver").performClick()
                shows("No hay objetivos publicados")
            }
        } finally { server.stop() }
    }

    @Test fun job6_refreshReplacesCatalogAndAccessThenRevokedThenOffline() {
        val server = TestSupport.backend()
        try {
            val auth = signIn(server).auth
            // expiresAt is cleared so the assertions below show that refresh writes the server's
            // value back.
            store.save(auth.copy(expiresAt = null, offlineUntil = tomorrow)); db.replaceTargets(listOf(stale)); privacySeen()
            launch { vm ->
                TestSupport.online(true); refresh()
                TestSupport.waitUntil { !vm.state.loading && db.targets().size == 3 }
                assertEquals(listOf("r-ann-1", "r-ebc-1", "r-ebc-2"), db.targets().map { it.id })
                store.load()!!.run {
                    assertEquals(auth.token, token); assertEquals("2030-01-01T00:00:00Z", expiresAt)
                    // The offline window must grow from tomorrow to more than 13 days ahead after
                    // an online refresh.
                    assertTrue(Instant.parse(offlineUntil) > Instant.now().plus(Duration.ofDays(13)))
                }
                // Revoking the code makes the next refresh show the revoked dialog and persist the
                // status.
                server.revoke("VN-10001-AB"); refresh()
                shows("Este acceso fue revocado."); click("Entendido")
                assertEquals("revoked", store.load()!!.activationStatus)
                click("Perfil"); shows("Revocado")
                // With the server down and the network off, a refresh must show the offline
                // message and keep the three cached targets.
                server.stop(); TestSupport.online(false); refresh()
                shows("Sin Internet. Tus datos guardados siguen disponibles.")
                assertEquals(3, db.targets().size)
            }
        } finally { server.stop() }
    }

    @Config(qualifiers = TALL) @Test fun job16_privacyNoticeOnceThenFromProfile() {
        store.save(fakeAuth)
        // The first launch shows the notice; the second launch has fresh view models, so its
        // absence there means the acknowledgement is persisted.
        launch { shows("Privacidad de tus datos"); click("Entendido"); gone("Privacidad de tus datos") }
        launch {
            shows("Modo Ruta"); gone("Privacidad de tus datos")
            click("Perfil"); click("Privacidad y datos"); shows("Privacidad de tus datos")
        }
    }

    /**
     * An open session blocks both logout and renewal; a finished but unsynced one blocks only
     * logout; once synced, logout clears the store and returns to login.
     */
    @Config(qualifiers = TALL) @Test fun job17_profileButtonsRefuseWhileTrainingOrPendingThenLogin() {
        store.save(fakeAuth); privacySeen()
        val session = db.createSession(stale)
        launch { vm ->
            click("Perfil")
            click("Cerrar sesión"); shows("Finaliza el entrenamiento antes de cerrar sesión."); click("Entendido")
            click("Renovar acceso con un código"); shows("Finaliza el entrenamiento antes de renovar el acceso."); click("Entendido")
            db.finish(session.id); db.dismissFeedback(session.id)
            // Idling the main looper for one second lets the finished session reach the view model
            // before activeSession is checked.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            assertNull(vm.state.activeSession)
            click("Cerrar sesión"); shows("Sincroniza tus entrenamientos pendientes antes de cerrar sesión."); click("Entendido")
            assertNotNull(store.load())
            // Renewal is allowed while sync is pending: the code dialog opens and is cancelled.
            click("Renovar acceso con un código"); shows("Código de acceso"); click("Cancelar")
            db.markSync(session.id, SyncStatus.SYNCED)
            // After marking the session synced, logout succeeds, clears the stored session and
            // leaves the profile screen.
            click("Perfil"); click("Cerrar sesión"); shows("Código de acceso"); gone("Perfil")
            assertNull(store.load()); assertEquals(AppScreen.LOGIN, vm.state.screen)
        }
    }
}
