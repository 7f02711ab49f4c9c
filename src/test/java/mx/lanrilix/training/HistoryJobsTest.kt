/*
 * Drives the history screens of MainActivity under Robolectric against a local test backend. Each
 * test signs in, puts finished sessions straight into the database through saved(), launches the
 * activity and then works the Compose UI by its visible text. The see and tap helpers poll by
 * advancing the Compose main clock, so every tap first waits for its text to appear. Results are
 * checked both on screen and in the database, for example that a deleted session and its track
 * points are gone. Seeding always comes before launch, and the backend started in signIn is
 * stopped after every test.
 */
package mx.lanrilix.training

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import java.io.File
import java.nio.ByteBuffer
import java.time.Instant
import java.util.UUID
import mx.lanrilix.training.TestSupport.app
import mx.lanrilix.training.core.SessionStatus
import mx.lanrilix.training.core.SyncStatus
import mx.lanrilix.training.core.TrackPoint
import mx.lanrilix.training.core.TrainingMode
import mx.lanrilix.training.core.TrainingSession
import mx.lanrilix.training.core.TrainingTarget
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import vnadmin.VnAdminServer

/** Jobs 10-12: the history, a saved session and the share image, each started on its screen. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1600dp") // a width qualifier freezes dialogs with text fields (robolectric#8460)
class HistoryJobsTest {
    @get:Rule(order = 0) val applier = SnapshotApplier()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()
    private val db get() = app.trainingDatabase
    /**
     * Started anew for every test in signIn and stopped in stop; its catalog supplies the targets
     * looked up by id.
     */
    private lateinit var server: VnAdminServer
    /**
     * Catalog targets keyed by id, such as r-ebc-1 and r-ann-1, as the sign-in returns them.
     */
    private lateinit var targets: Map<String, TrainingTarget>
    /**
     * A fixed base start time; sessions are spaced from it by whole days, all within one month, so
     * the free session falls into a single month group.
     */
    private val march = Instant.parse("2025-03-15T12:00:00Z").toEpochMilli()
    /**
     * One day in milliseconds: 24 × 3600 × 1000.
     */
    private val day = 86_400_000L

    @Before fun signIn() {
        server = TestSupport.backend()
        targets = TestSupport.signIn(server).targets.associateBy { it.id }
    }

    @After fun stop() = server.stop()

    /** A finished activity of 2.8 km, +300 m, -5 m, 2 min 5 s, with three points, as recovery stores one. */
    private fun saved(target: TrainingTarget?, startedAt: Long) = TrainingSession(
        UUID.randomUUID().toString(), target?.id ?: "", target?.name ?: "Entrenamiento libre", target?.distanceKm ?: 0.0,
        target?.elevationGainM ?: 0.0, target?.elevationLossM ?: 0.0, target?.targetMinutes ?: 0, startedAt, startedAt + 125_000,
        null, 125_000, SessionStatus.FINISHED, 2800.0, 300.0, 5.0, null, SyncStatus.SYNCED, 3,
        if (target == null) TrainingMode.FREE else TrainingMode.ROUTE, target?.experience ?: "", 3750.0,
    ).also { s ->
        assertTrue(db.restoreActivity(s, (0..2).map { TrackPoint(s.id, it, 27.8046 + it * .006, 86.7139, 3450.0 + it * 150, 4f, startedAt + it * 60_000L, it * 1400.0) }))
    }

    /**
     * Runs the two TestSupport preparations before the activity starts, then moves the Compose
     * clock 2 s, the time LaunchTest needs to get past the welcome.
     */
    private fun launch(): ActivityScenario<MainActivity> {
        TestSupport.privacySeen()
        TestSupport.freshViewModels()
        return ActivityScenario.launch(MainActivity::class.java).also { compose.mainClock.advanceTimeBy(2_000) }
    }
    private fun has(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    /**
     * Polls until the text is on screen, moving the Compose clock 100 ms on each try so delayed
     * effects and animations advance; gives up after timeoutMs.
     */
    private fun see(text: String, timeoutMs: Long = 15_000) = TestSupport.waitUntil(timeoutMs) { compose.mainClock.advanceTimeBy(100); has(text) }
    /**
     * onNodeWithText needs exactly one match, so tap only suits texts that appear once when they
     * are visible.
     */
    private fun tap(text: String) { see(text); compose.onNodeWithText(text).performClick() }
    /**
     * Drains Robolectric's queue of started activities until a chooser turns up; every activity
     * before it is consumed, and null means no chooser was started.
     */
    private fun chooser() = generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_CHOOSER }

    @Test fun historyGroupsByExperienceOrMonthExpandsAndDeletesAfterConfirming() {
        val ebc = targets.getValue("r-ebc-1")
        // Two Everest sessions, one Annapurna session and one free session on consecutive days of
        // one month, so the route tab shows groups counting 2 and 1 and the free tab shows one
        // month group.
        saved(ebc, march + day); saved(ebc, march + 2 * day); saved(targets.getValue("r-ann-1"), march + 3 * day)
        val free = saved(null, march)
        launch().use {
            tap("Historial")
            // The group header carries its session count in its text, so the node found by the
            // experience name must also contain 2.
            compose.onNodeWithText("Campo Base Everest").assert(hasText("2"))
            compose.onNodeWithText("Annapurna").assert(hasText("1"))
            compose.onNodeWithText("marzo 2025").assertDoesNotExist()
            // Groups start collapsed: no Jornada rows exist until a header is tapped.
            compose.onAllNodesWithText("Jornada").assertCountEquals(0)
            tap("Campo Base Everest"); compose.onAllNodesWithText("Jornada").assertCountEquals(2)
            // The free tab hides the experience groups; free sessions are grouped by month
            // instead.
            tap("Libre"); compose.onNodeWithText("Campo Base Everest").assertDoesNotExist()
            tap("marzo 2025"); compose.onAllNodesWithText("Entrenamiento libre").assertCountEquals(1)
            // Only the free session's delete icon is on screen here, so the single-node lookup
            // finds one match.
            compose.onNodeWithContentDescription("Eliminar").performClick()
            see("¿Eliminar actividad?"); tap("Eliminar"); see("Sin sesiones")
            // Only the free session is gone; the three route sessions remain.
            assertNull(db.session(free.id)); assertEquals(3, db.history().size)
        }
    }

    @Test fun savedSessionShowsResultsActiveTimeAndProfileThenDeletesAfterConfirming() {
        val target = targets.getValue("r-ebc-1")
        val s = saved(target, march)
        launch().use {
            // Opens the group and then its only day row, reaching the detail titled with the
            // target name. The 96% below comes from 300 / 310 = 96.8, cut down rather than
            // rounded.
            tap("Historial"); tap("Campo Base Everest"); tap("Jornada"); see(target.name)
            // Distance 2.8 of 2.8 km is 100%, height gained 300 of 310 m is 96%.
            listOf("2.80 km", "100%", "300 m", "96%", "5 m", "3750 m s. n. m.", "Tiempo activo: 2 min 5 s")
                .forEach { assertTrue(it, has(it)) }
            // The toggle's label switches between Ver and Ocultar, so waiting for the other label
            // confirms that the profile opened.
            tap("Ver perfil de altura"); see("Ocultar perfil de altura")
            assertTrue(has("Perfil de altura") && has("Tu actividad"))
            // Neither fallback message may show for a seeded session whose three points all carry
            // altitudes.
            assertTrue(!has("Perfil del tramo no disponible.") && !has("No hay lecturas de altura válidas en esta actividad."))
            tap("Ocultar perfil de altura"); see("Ver perfil de altura")
            tap("Eliminar salida"); see("¿Eliminar actividad?"); tap("Eliminar"); see("Sin sesiones")
            // Deleting from the detail removes both the session row and its track points.
            assertNull(db.session(s.id)); assertTrue(db.points(s.id).isEmpty())
        }
    }

    /**
     * Native graphics mode lets the share image actually be drawn and encoded as PNG.
     */
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun shareOffersA1080x1920PngThroughTheFileProviderAndReportsAFailure() {
        saved(targets.getValue("r-ebc-1"), march)
        // A plain file sitting where the results folder belongs makes the first image preparation
        // fail, because the folder cannot be created there.
        val results = File(app.cacheDir, "results").apply { writeText("not a folder") }
        launch().use {
            tap("Historial"); tap("Campo Base Everest")
            compose.onNodeWithContentDescription("Compartir").performClick(); see("Compartir sesión"); tap("Compartir")
            see("No se pudo preparar la imagen. Intenta de nuevo.", 30_000)
            // A failed preparation shows its error and starts no chooser.
            assertNull(chooser())
            // Deleting the blocking file lets the second attempt create the folder.
            tap("Entendido"); results.delete()
            // The second share starts from the session detail's button instead of the group's
            // share icon.
            tap("Jornada"); tap("Compartir GPX"); see("Compartir sesión"); tap("Compartir")
            var sent: Intent? = null
            // The image is prepared off the UI thread, so the chooser is polled for up to 30 s.
            TestSupport.waitUntil(30_000) { chooser()?.also { sent = it } != null }
            // The chooser wraps the actual ACTION_SEND intent in EXTRA_INTENT.
            val send = sent!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            assertEquals(Intent.ACTION_SEND, send.action); assertEquals("image/png", send.type)
            val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
            // Only the folder part is fixed; the last path segment is the generated file name,
            // which is read back below.
            assertEquals("content://mx.lanrilix.training.results/results", uri.toString().substringBeforeLast('/'))
            assertEquals("image/png", app.contentResolver.getType(uri)) // answered by the FileProvider
            // The PNG's signature and IHDR size, read as plain bytes (Android's decoders close through a blocked fd).
            val png = ByteBuffer.wrap(File(app.cacheDir, "results/${uri.lastPathSegment}").readBytes())
            // In a PNG, bytes 0–3 begin the signature, bytes 12–15 name the first chunk IHDR, and
            // bytes 16–23 hold its width and height as big-endian ints, the byte order ByteBuffer
            // uses by default.
            assertEquals(listOf(0x89504E47.toInt(), 0x49484452, 1080, 1920), listOf(png.getInt(0), png.getInt(12), png.getInt(16), png.getInt(20)))
        }
    }
}
