/*
 * Follows MainViewModel's ticker as the network and the active session change, and then the sync
 * that a returning network starts. Each tick idles the main looper for one second. The offline
 * banner comes and goes with TestSupport.online, a created session shows as in progress and a
 * finished one as a day row. Finally the test calls the registered network callbacks by hand and
 * waits for SyncJobService's finish broadcast before checking both the local sync status and the
 * server's stored copy.
 */
package mx.lanrilix.training

import android.Manifest.permission.POST_NOTIFICATIONS
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import java.time.Duration
import mx.lanrilix.training.TestSupport.app
import mx.lanrilix.training.core.SyncStatus
import mx.lanrilix.training.data.AppDistribution
import mx.lanrilix.training.sync.SyncJobService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 18: the ticker follows the network and the active session; the network's return syncs. */
@RunWith(RobolectricTestRunner::class)
class OfflineUpkeepTest {
    @get:Rule(order = 0) val applier = SnapshotApplier()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()
    private val db get() = app.trainingDatabase
    /**
     * Text of the offline banner.
     */
    private val banner = "Sin Internet · puedes seguir entrenando"

    @Before fun setUp() = TestSupport.freshViewModels()

    private fun tick() { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); compose.waitForIdle() }

    @Test fun tickerShowsTheNetworkAndTheActiveSessionAndTheNetworkCallbackSyncs() {
        val server = TestSupport.backend()
        try {
            TestSupport.signIn(server); TestSupport.privacySeen()
            shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
            TestSupport.online(false)
            ActivityScenario.launch(MainActivity::class.java).use {
                compose.mainClock.advanceTimeBy(2_000)
                compose.onNodeWithText("Modo Libre").assertExists(); compose.onNodeWithText(banner).assertExists()
                TestSupport.online(true); tick(); compose.onNodeWithText(banner).assertDoesNotExist()
                TestSupport.waitUntil { AppDistribution.release != null } // the update check the returning network started
                TestSupport.online(false); tick(); compose.onNodeWithText(banner).assertExists()

                // Created straight in the database; the next tick picks it up without any UI
                // action.
                val session = db.createSession(db.targets().first())
                tick(); compose.onNodeWithText("EN CURSO").assertExists()
                db.finish(session.id); tick(); compose.onNodeWithText("Jornadas").assertExists()

                // Right after going online the server has no copy yet; the sync checked below is
                // started by the callback.
                TestSupport.online(true); assertNull(server.storedSession(session.id))
                val connectivity = app.getSystemService(ConnectivityManager::class.java)
                var finished = false
                // Registered as not exported, so only a broadcast from the app itself sets
                // finished.
                app.registerReceiver(object : BroadcastReceiver() { override fun onReceive(c: Context, i: Intent) { finished = true } },
                    IntentFilter(SyncJobService.ACTION_SYNC_FINISHED), Context.RECEIVER_NOT_EXPORTED)
                // Calls onAvailable on each network callback the app registered, as the system
                // does when a network comes up.
                shadowOf(connectivity).networkCallbacks.forEach { it.onAvailable(connectivity.activeNetwork!!) }
                TestSupport.waitUntil { finished }
                assertEquals(SyncStatus.SYNCED, db.session(session.id)!!.syncStatus)
                // The finalized flag on the server's copy shows that the finished session was sent
                // as complete.
                assertTrue(server.storedSession(session.id)!!.getBoolean("finalized"))
            }
        } finally { server.stop() }
    }
}
