package mx.lanrilix.training

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.snapshots.ObserverHandle
import androidx.compose.runtime.snapshots.Snapshot
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import mx.lanrilix.training.core.ActivationResult
import mx.lanrilix.training.data.TrainingApi
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import vnadmin.VnAdminServer

/** Shared by the tests: the app under Robolectric, its network, and the VN Admin replacement. */
object TestSupport {
    val app: VnTrainingApplication get() = ApplicationProvider.getApplicationContext()

    /** Starts the VN Admin replacement from the seed, changed by edit, and trusts its certificate. */
    fun backend(edit: (JSONObject) -> Unit = {}): VnAdminServer {
        // Read relative to the test process's working directory.
        val seed = JSONObject(File("stubs/server/seed.json").readText()).also(edit)
        // Port 0 lets the system choose a free port.
        return VnAdminServer.start(seed.toString(), 0).also {
            // Process-wide: every HttpsURLConnection after this trusts this server, even after it
            // stops.
            HttpsURLConnection.setDefaultSSLSocketFactory(it.clientSocketFactory())
        }
    }

    /** Online is a validated network with internet, as MainViewModel.isOnline asks. */
    fun online(on: Boolean) {
        val manager = app.getSystemService(ConnectivityManager::class.java)
        val shadow = shadowOf(manager)
        // Offline means no active network at all, so activeNetwork is null.
        if (!on) return shadow.setActiveNetworkInfo(null)
        shadow.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        // Capabilities hang on the network made active just above.
        shadow.setNetworkCapabilities(manager.activeNetwork, capabilities)
    }

    /** Runs the main looper until condition holds, giving worker threads real time meanwhile. */
    fun waitUntil(timeoutMs: Long = 15_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            // Idled before each check, so work posted back to the main thread lands first.
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "Timed out waiting" }
            // Real sleep, because worker threads need wall time that idling the looper does not
            // give.
            Thread.sleep(20)
        }
    }

    /**
     * The ViewModel factory keeps the first Application it saw in a static field, which outlives a
     * Robolectric test: activity tests clear it before launching, so MainViewModel gets this app.
     */
    fun freshViewModels() = ViewModelProvider.AndroidViewModelFactory::class.java
        .getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)

    fun preferences(name: String) = app.getSharedPreferences(name, Context.MODE_PRIVATE)

    /** Signs VN-10001-AB in against server as job 2 leaves it: the session, the catalog and its routes. */
    fun signIn(server: VnAdminServer): ActivationResult {
        // One device key serves activation and every geometry request.
        val key = app.trainingDeviceKey()
        return TrainingApi().activate(server.apiUrl(), "VN-10001-AB", key).also { result ->
            app.trainingSessionStore.save(result.auth); app.trainingDatabase.replaceTargets(result.targets)
            // Each target's geometry is fetched with the new session's auth.
            result.targets.forEach { app.trainingDatabase.replaceRoutePoints(it.id, TrainingApi().routeGeometry(result.auth, key, it.id)) }
        }
    }

    /** Job 16's privacy notice as already seen, so it covers no other job's screen. */
    fun privacySeen() = preferences("training_privacy").edit().putBoolean("notice_2026_10_02", true).commit()
}

/**
 * Applies writes to Compose state made outside composition (MainViewModel, AppDistribution) from the
 * main looper, as Compose's GlobalSnapshotManager does. Its dispatcher is a static that stops for
 * good when a test ends with its dispatch still queued (Robolectric clears the looper), and then the
 * next Compose test never gets idle. Outermost rule, so it also runs before the Compose rule's idle.
 */
class SnapshotApplier : ExternalResource() {
    private var handle: ObserverHandle? = null
    override fun before() {
        // queued folds any number of writes into one posted dispatch.
        val main = Handler(Looper.getMainLooper()); val queued = AtomicBoolean()
        // Flushes writes already pending when the test starts.
        Snapshot.sendApplyNotifications()
        handle = Snapshot.registerGlobalWriteObserver {
            // Cleared before sending, so writes made while sending queue a new dispatch.
            if (queued.compareAndSet(false, true)) main.post { queued.set(false); Snapshot.sendApplyNotifications() }
        }
    }
    /**
     * Disposed so the observer does not reach into the next test.
     */
    override fun after() { handle?.dispose() }
}
