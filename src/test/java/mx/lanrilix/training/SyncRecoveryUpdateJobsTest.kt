/*
 * Drives the app under Robolectric against a local VN Admin replacement: finishing a session, the
 * scheduled sync job, account history recovery and the update check. Each test calls start first,
 * which boots the server from the seed, optionally edited, signs in and keeps the auth and the
 * r-ebc-1 route; stop shuts the server down after each test. UI tests open MainActivity through
 * launch and poll the Compose tree with see and tap, which run the main looper and advance the
 * Compose clock while they wait.
 */
package mx.lanrilix.training

import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import java.io.File
import mx.lanrilix.training.TestSupport.app
import mx.lanrilix.training.core.AuthSession
import mx.lanrilix.training.core.SyncStatus
import mx.lanrilix.training.core.TrackPoint
import mx.lanrilix.training.core.TrainingSession
import mx.lanrilix.training.core.TrainingTarget
import mx.lanrilix.training.data.AppDistribution
import mx.lanrilix.training.data.AppRelease
import mx.lanrilix.training.sync.SyncEngine
import mx.lanrilix.training.sync.SyncJobService
import mx.lanrilix.training.tracking.LocationTrackingService
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import vnadmin.VnAdminServer

/** Jobs 13-15: sync, history recovery and updates, against the VN Admin replacement. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1400dp") // height only: a width qualifier freezes dialogs with text fields (robolectric#8460)
class SyncRecoveryUpdateJobsTest {
    /**
     * Order 0 makes SnapshotApplier the outer rule, so its write observer is in place before the
     * Compose rule starts and is removed only after it ends.
     */
    @get:Rule(order = 0) val applier = SnapshotApplier()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()
    private val db get() = app.trainingDatabase
    private var server: VnAdminServer? = null
    private lateinit var auth: AuthSession
    private lateinit var route: TrainingTarget

    /** Starts the replacement from the edited seed and signs in VN-10001-AB with this install's key. */
    private fun start(edit: (JSONObject) -> Unit = {}): VnAdminServer = TestSupport.backend(edit).also {
        server = it
        val result = TestSupport.signIn(it)
        // first throws if the seed has no r-ebc-1 target, failing the test at setup.
        auth = result.auth; route = result.targets.first { t -> t.id == "r-ebc-1" }
    }

    @After fun stop() { server?.stop() }

    /** A session on r-ebc-1 with three points: 700 m, +100 m. */
    private fun recorded(): TrainingSession = db.createSession(route).also { s ->
        (0..2).forEach { db.appendPoint(TrackPoint(s.id, it, 27.8046 + it * .003, 86.7139, 3440.0 + it * 50, 4f, s.startedAt + it * 2_000L, it * 350.0), it * 350.0, it * 50.0, 0.0) }
    }
    /**
     * The expected values follow from recorded: point i carries i * 350 m and 3440 + i * 50 m of
     * altitude, so the last of the three points, index 2, gives 700 m and 3540 m.
     */
    private fun assertUploaded(s: TrainingSession) {
        assertEquals(SyncStatus.SYNCED, db.session(s.id)!!.syncStatus)
        server!!.storedSession(s.id)!!.run {
            assertTrue(getBoolean("finalized")); assertEquals("u-100", getString("userId")); assertFalse(isNull("finishedAt"))
            assertEquals(700.0, getDouble("distanceM"), 0.0); assertEquals(3, getInt("pointCount"))
            assertEquals(3540.0, getJSONArray("points").getJSONObject(2).getDouble("altitudeM"), 0.0)
        }
    }

    private fun launch(): ActivityScenario<MainActivity> {
        TestSupport.privacySeen()
        TestSupport.freshViewModels()
        return ActivityScenario.launch(MainActivity::class.java).also { compose.mainClock.advanceTimeBy(2_000) }
    }
    private fun count(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().size
    /**
     * Each poll advances the Compose clock 100 ms, and waitUntil idles the main looper and sleeps
     * 20 ms between polls, until at least times nodes show exactly this text or 15 s pass.
     */
    private fun see(text: String, times: Int = 1) = TestSupport.waitUntil { compose.mainClock.advanceTimeBy(100); count(text) >= times }
    /**
     * Waits first because onNodeWithText fails at once when no node, or more than one, matches.
     */
    private fun tap(text: String) { see(text); compose.onNodeWithText(text).performClick() }

    @Test fun finishingASessionUploadsItWithItsPointsThenMarksItSynced() {
        start(); TestSupport.online(true)
        val s = recorded()
        // Delivers one start command with flags 0 and start id 1, carrying the FINISH action and
        // the session id.
        Robolectric.buildService(LocationTrackingService::class.java, Intent(app, LocationTrackingService::class.java)
            .setAction("mx.lanrilix.training.FINISH").putExtra("session_id", s.id)).create().startCommand(0, 1)
        // The finished-sync broadcast, which Robolectric records on the application, marks the end
        // of the sync, so the asserts don't race the upload.
        TestSupport.waitUntil { shadowOf(app).broadcastIntents.any { it.action == SyncJobService.ACTION_SYNC_FINISHED } }
        assertUploaded(s)
    }

    @Test fun aLaunchWithPendingSessionsSchedulesTheSyncJobThatUploadsThem() {
        start(); val s = db.finish(recorded().id)!! // offline: the launch can only schedule the job
        MainViewModel(app)
        // getPendingJob returns null when no job with that id is pending, so the !! fails the
        // test; the class name shows the pending job runs SyncJobService.
        assertEquals(SyncJobService::class.java.name, app.getSystemService(JobScheduler::class.java).getPendingJob(24091)!!.service.className)
        assertNull(server!!.storedSession(s.id))
        val job = Robolectric.buildService(SyncJobService::class.java).create().get()
        // The system's JobParameters, built through its (hidden) constructor with empty values.
        val params = JobParameters::class.java.constructors.maxBy { it.parameterCount }.let { c ->
            c.newInstance(*c.parameterTypes.map { if (it == Int::class.java) 0 else if (it == Boolean::class.java) false else null }.toTypedArray())
        } as JobParameters
        // true means the work goes on in the background and jobFinished comes later, which the
        // next line waits for.
        assertTrue(job.onStartJob(params))
        TestSupport.waitUntil { shadowOf(job).isJobFinished }
        assertFalse(shadowOf(job).isRescheduleNeeded); assertUploaded(s)
    }

    @Test fun recoveryRestoresTheSyncedActivitiesAtLaunchAndFromProfile() {
        // With no release in the seed, the update check at launch has nothing to announce over the
        // recovery message.
        start { it.remove("release") }
        val ids = List(2) { db.finish(recorded().id)!!.id }
        // The two sessions must be on the server for recovery to find them; the account's local
        // data is then cleared so only recovery can bring them back.
        assertFalse(SyncEngine.run(app)); db.clearPreviousAccount()
        fun restored() = ids.forEach { id -> db.session(id)!!.run {
            assertEquals(SyncStatus.SYNCED, syncStatus); assertEquals(3, pointCount); assertEquals("Campo Base Everest", experience) } }
        TestSupport.online(true)
        launch().use {
            see("Recuperamos 2 actividades de tu cuenta."); restored()
            TestSupport.waitUntil { db.routePoints("r-ann-1").isNotEmpty() } // the launch's catalog refresh is over
            // Clearing again forces the Profile button to restore the same two sessions on its
            // own.
            tap("Entendido"); db.clearPreviousAccount()
            tap("Perfil"); tap("Recuperar historial de mi cuenta")
            see("Recuperamos 2 actividades de tu cuenta."); restored()
        }
    }

    @Test fun anOldServerOrA404EndsTheRecoveryWithItsMessage() {
        // A recoveryVersion of 0 makes the server look too old for recovery, so the attempt at
        // launch fails with the message below.
        start { it.put("recoveryVersion", 0); it.remove("release") }
        TestSupport.online(true)
        val failed = "Actualiza VN Admin para habilitar la recuperación."
        launch().use {
            tap("Perfil"); see(failed) // the status that the recovery at launch left
            // times = 2 waits for a second copy of the message, so the manual attempt shows its
            // own besides the status left at launch.
            tap("Recuperar historial de mi cuenta"); see(failed, times = 2)
        }
        // Points the stored auth at a path under antiguo/, the 404 case of the test name, so the
        // next ViewModel's recovery meets it.
        app.trainingSessionStore.save(auth.copy(apiUrl = server!!.apiUrl().replace("public-api.php", "antiguo/public-api.php")))
        val vm = MainViewModel(app)
        TestSupport.waitUntil { vm.state.recoveryStatus != null }
        assertEquals("Actualiza VN Admin para recuperar el historial de tu cuenta.", vm.state.recoveryStatus)
    }

    @Test fun profileCheckFindsTheReleaseWhoseDownloadIsRefusedAsNoApp() {
        start() // offline, so only the button checks
        launch().use {
            tap("Perfil"); tap("Buscar actualización"); see("Hay una nueva versión disponible en Perfil.")
            val stored = TestSupport.preferences("training_distribution").getString("release", null)!!
            assertEquals(26, AppDistribution.release!!.code); assertEquals(AppDistribution.release, AppRelease.parse(JSONObject(stored)))
            tap("Entendido"); see("Nueva versión 1.11.0"); see("Actualización disponible")
            tap("Descargar actualización")
            TestSupport.waitUntil { File(app.cacheDir, "updates").isDirectory && !AppDistribution.busy }
            // The seed serves a placeholder file, so verification refuses it as no Android app and
            // the next line shows it was not kept.
            see("El archivo no es una aplicación Android válida.")
            assertFalse(File(app.cacheDir, "updates/training.apk").exists())
        }
    }

    @Test fun profileCheckSaysTheInstalledVersionIsTheLatest() {
        // Code 25 is a release AppRelease.parse refuses, so the check finds nothing newer and
        // clears both the held and the stored release.
        start { it.getJSONObject("release").put("code", 25) }
        launch().use {
            tap("Perfil"); tap("Buscar actualización"); see("Tienes la versión publicada más reciente.")
            assertNull(AppDistribution.release); assertNull(TestSupport.preferences("training_distribution").getString("release", null))
        }
    }
}
