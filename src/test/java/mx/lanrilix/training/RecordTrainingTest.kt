/*
 * Records trainings end to end. The UI makes MainActivity start LocationTrackingService, deliver
 * hands each started intent to one Robolectric service controller, and fix sends simulated GPS
 * positions that the service turns into track points in the database. Steps follow a set order:
 * launch, START, calibration positions, RESUME, route positions, then FINISH, and deliver checks
 * each action's name before it runs. Positions step along route r-ebc-1, and expected distances
 * use Location.distanceBetween on the same coordinates. The clock and startId fields carry over
 * between calls within a test, and tearDown destroys the service.
 */
package mx.lanrilix.training

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import java.time.Duration
import mx.lanrilix.training.TestSupport.app
import mx.lanrilix.training.core.SessionStatus
import mx.lanrilix.training.core.SyncStatus
import mx.lanrilix.training.core.TrainingMode
import mx.lanrilix.training.core.TrainingProgressCalculator
import mx.lanrilix.training.tracking.LocationTrackingService
import mx.lanrilix.training.tracking.MeanSeaLevel
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config

/** Jobs 7, 8 and 9: a training recorded from its screen through the real service into the database. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1500dp")
class RecordTrainingTest {
    @get:Rule(order = 0) val applier = SnapshotApplier()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()
    private val db get() = app.trainingDatabase
    private val namche = "Namche Bazaar \u2013 Syangboche"
    /**
     * Created by the first deliver and reused by the later ones, so every intent reaches the same
     * service instance.
     */
    private var service: ServiceController<LocationTrackingService>? = null
    /**
     * Each startCommand gets a new, rising start id, as the system gives one.
     */
    private var startId = 0
    /**
     * Position time in ms; each position adds 4 000, so times never repeat or go backward.
     */
    private var clock = 1_000_000L
    /**
     * Set at launch; positions are also sent through this activity's LocationManager.
     */
    private lateinit var activity: Activity

    @Before fun setUp() = TestSupport.freshViewModels()
    @After fun tearDown() { service?.destroy() }

    /** Signs u-100 in against the replacement (seed changed by edit): session, catalog and route geometries stored. */
    private fun signIn(vararg grants: String, edit: (JSONObject) -> Unit = {}) {
        // The server is only needed for sign-in; its data is stored locally before it stops.
        val server = TestSupport.backend(edit)
        try { TestSupport.signIn(server) } finally { server.stop() }
        TestSupport.privacySeen()
        // Notifications are always granted; location is granted only when a test passes it.
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS, *grants)
    }

    private fun launch() = ActivityScenario.launch(MainActivity::class.java).also {
        it.onActivity { a -> activity = a }; compose.mainClock.advanceTimeBy(2_000)
    }
    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    /**
     * Idles the main looper on each poll so that posts from the service and the view model run.
     */
    private fun await(text: String) = compose.waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idle(); shows(text) }
    private fun tap(text: String) { compose.onNodeWithText(text).performScrollTo().performClick(); compose.waitForIdle() }
    /** One run of MainViewModel's ticker. */
    private fun tick() { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); compose.waitForIdle() }
    /**
     * The first tap opens the confirmation; the second presses Finalizar inside the dialog, not
     * the button underneath it.
     */
    private fun confirmFinish() { tap("Finalizar"); compose.onNode(hasText("Finalizar") and hasAnyAncestor(isDialog())).performClick() }

    /** Hands the next intent MainActivity started to the one real LocationTrackingService. */
    private fun deliver(action: String) {
        // Fails, naming the expected action, if no service was started.
        val intent = checkNotNull(shadowOf(app).nextStartedService) { "no $action started" }
        assertEquals("mx.lanrilix.training.$action", intent.action)
        // The first intent builds and creates the service; later intents reuse it with the new
        // intent.
        service = (service?.withIntent(intent) ?: Robolectric.buildService(LocationTrackingService::class.java, intent).create())
            .startCommand(0, ++startId)
    }

    // Step k of a walk up route r-ebc-1: k = 4 is the route's second point.
    private fun lat(k: Int) = 27.8046 + k * 0.0008
    /**
     * Each step moves 0.0008° north and 0.0006° east, about 89 m and 59 m at this latitude, so
     * roughly 107 m per step.
     */
    private fun lon(k: Int) = 86.7139 + k * 0.0006
    /**
     * Expected distance between step a and step b, measured with Location.distanceBetween.
     */
    private fun metres(a: Int, b: Int) = FloatArray(1).also { Location.distanceBetween(lat(a), lon(a), lat(b), lon(b), it) }[0].toDouble()

    /** A precise GPS fix 4 s after the previous one, to every location listener of the app. */
    private fun fix(k: Int, altitude: Double = 3440.0) {
        // The position time and the looper both move 4 s, keeping the two clocks in step.
        clock += 4_000; shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        val fix = Location(LocationManager.GPS_PROVIDER).apply {
            // altitude and mslAltitudeMeters get the same value, so either reading gives it.
            latitude = lat(k); longitude = lon(k); this.altitude = altitude; mslAltitudeMeters = altitude
            accuracy = 5f; time = clock; elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        // The app, the activity and the service may share one LocationManager, so duplicates are
        // removed and each manager gets the position once.
        listOfNotNull(app, activity, service?.get()).map { it.getSystemService(LocationManager::class.java) }.distinct()
            .forEach { shadowOf(it).simulateLocation(fix) }
        // Handled before the clock moves on, as a real fix is: MeanSeaLevel's single worker passes it on first.
        shadowOf(Looper.getMainLooper()).idle(); var handled = false
        MeanSeaLevel.prepare(app, Location(fix)) { handled = true }; TestSupport.waitUntil { handled }
    }

    @Test fun routeTrainingCalibratesThenRecordsDistanceClimbAndDrift() {
        signIn()
        launch().use {
            tap("Modo Ruta"); tap("Campo Base Everest"); tap(namche); tap("Iniciar entrenamiento")
            // No session exists until location permission is granted.
            assertNull(db.activeSession())
            val request = shadowOf(activity).lastRequestedPermission
            assertTrue(ACCESS_FINE_LOCATION in request.requestedPermissions)
            shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
            // The permission answer is delivered by hand, since Robolectric shows no dialog.
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
            // The session starts as PREPARING for the chosen route.
            val id = db.activeSession()!!.run { assertEquals(SessionStatus.PREPARING, status); assertEquals("r-ebc-1", targetId); id }
            deliver("START")
            await("Estamos calibrando tu GPS. Por favor espera.")
            // Five positions at step 0 complete the GPS calibration, after which the start button
            // appears.
            repeat(5) { fix(0) }
            // Tapping start sends RESUME, which turns the session ACTIVE.
            await("Iniciar sesión"); tap("Iniciar sesión"); deliver("RESUME")
            assertEquals(SessionStatus.ACTIVE, db.session(id)!!.status)
            (1..4).forEach { fix(it, 3440.0 + 5 * it) }
            // Four positions give four points; distance counts from the first recorded point, so
            // steps 1 to 4 make three segments.
            TestSupport.waitUntil { db.session(id)!!.pointCount == 4 }
            db.session(id)!!.run {
                assertEquals(metres(1, 2) + metres(2, 3) + metres(3, 4), distanceM, 0.01)
                // Altitudes rise 5 m per position, from 3445 to 3460, for 15 m of raw climb; the
                // assertion only bounds the gain between 5 and 20 m.
                assertTrue("gain $elevationGainM", elevationGainM in 5.0..20.0); assertEquals(0.0, elevationLossM, 0.0)
                // The walk lies on the route, so drift stays within 1 m of zero.
                assertEquals(0.0, routeDriftM!!, 1.0)
            }
            tick(); assertTrue(shows("EN CURSO"))
        }
    }

    @Test fun pauseResumeAndFinishBankTimeNotifyCompletionOnceAndShowTheResult() {
        // The route is cut to 0.2 km with no climb, so two steps of about 107 m, about 213 m in
        // all, complete it.
        signIn(ACCESS_FINE_LOCATION) { it.getJSONArray("routes").getJSONObject(0).put("distanceKm", 0.2).put("elevationGainM", 0) }
        // Created directly and not as preparing, so START records points without calibration.
        val id = db.createSession(db.targets().first { it.id == "r-ebc-1" }).id
        launch().use {
            deliver("START")
            fix(0); fix(1); TestSupport.waitUntil { db.session(id)!!.pointCount == 2 }
            tap("Pausar"); deliver("PAUSE")
            val paused = db.session(id)!!
            // Pausing banks the active time and clears lastResumedAt.
            assertEquals(SessionStatus.PAUSED, paused.status); assertNull(paused.lastResumedAt); assertTrue(paused.activeElapsedMs > 0)
            tick(); tap("Reanudar"); deliver("RESUME")
            // Resuming leaves the banked time unchanged.
            db.session(id)!!.run { assertEquals(SessionStatus.ACTIVE, status); assertNotNull(lastResumedAt); assertEquals(paused.activeElapsedMs, activeElapsedMs) }
            fix(3); fix(4); TestSupport.waitUntil { db.session(id)!!.pointCount == 4 }
            // The jump from step 1 to step 3 across the pause adds no distance; only 0→1 and 3→4
            // count.
            assertEquals(metres(0, 1) + metres(3, 4), db.session(id)!!.distanceM, 0.01)
            val notifications = shadowOf(service!!.get().getSystemService(NotificationManager::class.java))
            fun completions() = notifications.allNotifications.filter { it.extras.getString(Notification.EXTRA_TITLE) == "¡Tramo completado!" }
            // Exactly one completion notification is posted once the route distance is reached.
            val posted = completions().single()
            tick(); await("¡Felicidades! Completaste un tramo."); compose.onNodeWithText("¡Vamos!").performClick()
            fix(5); TestSupport.waitUntil { db.session(id)!!.pointCount == 5 }
            // A further position after completion posts nothing new; the same notification object
            // remains the only one.
            assertSame(posted, completions().single())
            confirmFinish(); deliver("FINISH")
            db.session(id)!!.run {
                assertEquals(SessionStatus.FINISHED, status); assertEquals(SyncStatus.PENDING, syncStatus)
                // Finishing may add time since the resume but never loses the banked part.
                assertTrue(activeElapsedMs >= paused.activeElapsedMs)
            }
            tick(); await("Tramo completado · 100%")
        }
    }

    @Test fun finishingASessionThatNeverBeganLeavesNoHistory() {
        signIn(ACCESS_FINE_LOCATION)
        // A session still PREPARING at finish never began.
        val id = db.createSession(db.targets().first(), preparing = true).id
        launch().use {
            deliver("START"); await("PREPARANDO")
            confirmFinish(); deliver("FINISH")
            // It is deleted outright, leaving no history row and no pending feedback.
            assertNull(db.session(id)); assertTrue(db.history().isEmpty()); assertNull(db.pendingFeedback())
            tick(); await("Elige una experiencia")
        }
    }

    @Test fun freeTrainingTakesTheWarmedUpGpsAndIsMatchedToTheClosestRoute() {
        signIn(ACCESS_FINE_LOCATION)
        launch().use {
            tap("Modo Libre")
            // In free mode the GPS warms up before any session exists.
            repeat(5) { fix(0) }
            tap("Iniciar entrenamiento libre")
            val id = db.activeSession()!!.run { assertEquals(TrainingMode.FREE, mode); id }
            // The warmed-up GPS lets the start button appear without more positions.
            deliver("START"); await("Iniciar sesión")
            tap("Iniciar sesión"); deliver("RESUME")
            (1..3).forEach { fix(it) }; TestSupport.waitUntil { db.session(id)!!.pointCount == 3 }
            confirmFinish(); deliver("FINISH")
            db.session(id)!!.run {
                // The track follows r-ebc-1, so the finished free session takes that route's name,
                // experience and targets while keeping FREE mode.
                assertEquals("r-ebc-1", targetId); assertEquals(namche, targetName); assertEquals("Campo Base Everest", experience)
                assertEquals(2.8, targetDistanceKm, 0.0); assertEquals(310.0, targetGainM, 0.0); assertEquals(TrainingMode.FREE, mode)
                // similarityPercent equals the score the calculator gives for the finished
                // session.
                assertEquals(TrainingProgressCalculator.calculate(this).scorePercent, similarityPercent)
            }
            tick(); await("Tu entrenamiento se acercó más a $namche")
        }
    }
}
