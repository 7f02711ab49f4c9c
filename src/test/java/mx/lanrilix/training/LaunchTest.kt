/*
 * Checks which screen MainActivity opens at launch for three stored states: nothing stored, a
 * saved sign-in, or a sign-in plus a session that is still preparing. Each test starts with fresh
 * view models and moves time through the Compose main clock, where 2 s is enough to pass the
 * welcome.
 */
package mx.lanrilix.training

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import java.time.Instant
import mx.lanrilix.training.TestSupport.app
import mx.lanrilix.training.core.AuthSession
import mx.lanrilix.training.core.TrainingTarget
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 1: the launcher start shows the welcome, then the screen that the stored state calls for. */
@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @get:Rule(order = 0) val applier = SnapshotApplier()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    /**
     * Stores a sign-in whose offlineUntil lies one hour ahead, so it is still in force at launch.
     */
    private fun signIn() = app.trainingSessionStore.save(AuthSession(
        "u-100", "Ana Torres", "ana.torres", "token", "https://localhost/public-api.php",
        offlineUntil = Instant.now().plusSeconds(3_600).toString()))

    @Before fun setUp() = TestSupport.freshViewModels()

    @Test fun freshLaunchPlaysWelcomeThenLogin() {
        // With auto-advance off, the welcome stays on screen until the clock is moved by hand.
        compose.mainClock.autoAdvance = false
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithContentDescription("Summit Learning Co").assertExists()
            compose.mainClock.advanceTimeBy(2_000)
            compose.onNodeWithText("Código de acceso").assertExists()
        }
    }

    @Test fun signedInLaunchOpensModes() {
        signIn()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.mainClock.advanceTimeBy(2_000)
            compose.onNodeWithText("Modo Libre").assertExists()
        }
    }

    @Test fun sessionInProgressSkipsWelcomeAndOpensActive() {
        signIn()
        // A session created as preparing counts as in progress, so launch skips the welcome and
        // goes straight to GPS calibration.
        app.trainingDatabase.createSession(TrainingTarget("r-1", "Namche", "Everest", 3.0, 200.0, 50.0, 60, 1), preparing = true)
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithContentDescription("Summit Learning Co").assertDoesNotExist()
            compose.onNodeWithText("Estamos calibrando tu GPS. Por favor espera.").assertExists()
        }
    }
}
