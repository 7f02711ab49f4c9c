/*
 * Shares app-wide services and restarts syncing when a network comes up. The database, session
 * store, install identity and API client are each built lazily on first access. onCreate registers
 * a default-network callback that reads the database for pending sessions.
 */
package mx.lanrilix.training

import android.app.Application
import android.net.ConnectivityManager
import android.net.Network
import mx.lanrilix.training.data.InstallIdentity
import mx.lanrilix.training.data.SecureSessionStore
import mx.lanrilix.training.data.TrainingApi
import mx.lanrilix.training.data.TrainingDatabase
import mx.lanrilix.training.sync.SyncCoordinator

open class VnTrainingApplication : Application() {
    val trainingDatabase by lazy { TrainingDatabase(this) }
    val trainingSessionStore by lazy { SecureSessionStore(this) }
    val trainingInstallIdentity by lazy { InstallIdentity(this) }
    val trainingApi by lazy { TrainingApi() }

    /** Key identifying this install. */
    open fun trainingDeviceKey(): String = trainingInstallIdentity.value

    override fun onCreate() {
        super.onCreate()
        getSystemService(ConnectivityManager::class.java).registerDefaultNetworkCallback(
            object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    // This runs whenever a network becomes available and kicks SyncCoordinator
                    // only if sessions are pending, so a network change alone never starts an
                    // empty sync.
                    if (trainingDatabase.pendingSessions().isNotEmpty()) SyncCoordinator.kick(this@VnTrainingApplication)
                }
            },
        )
    }

    data class MasterAccess(val apiUrl: String, val token: String, val userId: String)

    /** No master access is provided by default; always returns null. */
    open fun masterTrainingAccess(): MasterAccess? = null
}
