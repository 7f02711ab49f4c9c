/*
 * Hosts the Compose training UI driven by MainViewModel state, and turns UI callbacks into
 * view-model calls or intents to LocationTrackingService. When running under the master package it
 * takes access from the application and activates the view model with it, instead of using its own
 * activation. Starting an activity goes through three steps: a location permission check, then a
 * power-save and background-restriction check, then createSession and a START foreground-service
 * intent. Pause, resume and finish send actions tagged with the active session id. GPS warmup runs
 * while the target or free screen is shown, stops in onPause, and onResume restarts the service
 * for a preparing or active session.
 */
package mx.lanrilix.training

import android.Manifest
import android.app.ActivityManager
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import mx.lanrilix.training.core.SessionStatus
import mx.lanrilix.training.core.TrainingSession
import mx.lanrilix.training.data.AppDistribution
import mx.lanrilix.training.tracking.GpsWarmup
import mx.lanrilix.training.tracking.LocationTrackingService
import mx.lanrilix.training.ui.ResultShare
import mx.lanrilix.training.ui.TrainingApp
import mx.lanrilix.training.ui.VnTrainingTheme
import mx.lanrilix.training.ui.WelcomeAnimation

class MainActivity : ComponentActivity() {
    private val viewModel: MainViewModel by viewModels()

    /**
     * True only when the package name is "mx.lanrilix.master"; it routes refresh and access
     * renewal through prepareEmbedded instead of the view model's own calls.
     */
    private val embedded: Boolean get() = packageName == "mx.lanrilix.master"

    /**
     * A getter, so each read asks the application again and can return a different value or null.
     */
    private val masterAccess: VnTrainingApplication.MasterAccess?
        get() = (application as VnTrainingApplication).masterTrainingAccess()

    /**
     * Without master access it shows an error and stops; otherwise it passes apiUrl, token and
     * userId to activateFromMaster. It runs from onCreate and from the activate-master, refresh
     * and renew callbacks when embedded.
     */
    fun prepareEmbedded() {
        val access = masterAccess
        if (access == null) {
            viewModel.showEmbeddedError(
                "Vuelve a Master y sincroniza para validar tu acceso. Training utiliza ese mismo acceso, sin otro código."
            )
            return
        }
        viewModel.activateFromMaster(access.apiUrl, access.token, access.userId)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Initialized before embedded activation and before any content is set.
        AppDistribution.initialize(this)
        if (embedded) prepareEmbedded()
        setContent {
            VnTrainingTheme {
                // Starts true only on a fresh launch with no active session, so recreation or a
                // return to a running session skips the animation.
                var welcome by rememberSaveable {
                    mutableStateOf(savedInstanceState == null && viewModel.state.activeSession == null)
                }
                if (welcome) WelcomeAnimation { welcome = false }
                else PermissionAwareApp()
            }
        }
    }

    @Composable
    private fun PermissionAwareApp() {
        // The result is ignored; the notification prompt is shown once and its answer is not acted
        // on.
        val requestNotification = rememberLauncherForActivityResult(
            ActivityResultContracts.RequestPermission(),
        ) {}
        val signedInUserId = viewModel.state.auth?.userId
        // Keyed on the signed-in user id, so the check reruns whenever that id changes, including
        // at sign-in.
        LaunchedEffect(signedInUserId) {
            if (
                viewModel.state.auth != null &&
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            ) {
                val preferences = getSharedPreferences(
                    "training_notifications",
                    Context.MODE_PRIVATE,
                )
                val alreadyGranted = ContextCompat.checkSelfPermission(
                    this@MainActivity,
                    Manifest.permission.POST_NOTIFICATIONS,
                ) ==
                    PackageManager.PERMISSION_GRANTED
                // The flag is written before launching, so the prompt appears at most once while
                // the preference is kept. Example: a first sign-in on Android 13 without the grant
                // writes the flag and shows the prompt, and later sign-ins skip it even if the
                // user denied.
                if (
                    !preferences.getBoolean("completion_permission_requested", false) &&
                    !alreadyGranted
                ) {
                    preferences.edit()
                        .putBoolean("completion_permission_requested", true)
                        .apply()
                    requestNotification.launch(Manifest.permission.POST_NOTIFICATIONS)
                }
            }
        }

        // Warm up the GPS while the target or free-session screen is visible.
        val screen = viewModel.state.screen
        // A screen change disposes the previous effect, which stops warmup, then starts it again
        // only if the new screen is TARGET or FREE.
        DisposableEffect(screen) {
            if (viewModel.state.screen in listOf(AppScreen.TARGET, AppScreen.FREE)) {
                GpsWarmup.start(this@MainActivity)
            }
            onDispose { GpsWarmup.stop() }
        }

        // Records that the permission request came from Start, so the result callback starts
        // tracking only in that case.
        var pendingTrackingStart by remember { mutableStateOf(false) }
        val requestLocation = rememberLauncherForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions(),
        ) { results ->
            val preciseLocation = results[Manifest.permission.ACCESS_FINE_LOCATION] == true ||
                ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                ) ==
                PackageManager.PERMISSION_GRANTED
            // Precise location counts as granted if either the result map or a fresh check says
            // so. A denial shows a message; a grant without a pending start does nothing.
            if (preciseLocation && pendingTrackingStart) checkBatteryAndStart()
            else if (!preciseLocation) {
                viewModel.showMessage(
                    "VN Training necesita acceso a la ubicación precisa para medir la actividad.",
                )
            }
            // Reset after every result, so a later grant from elsewhere cannot start tracking.
            pendingTrackingStart = false
        }

        TrainingApp(
            state = viewModel.state,
            embedded = embedded,
            masterUserId = masterAccess?.userId,
            onActivateMaster = ::prepareEmbedded,
            onBack = {
                finish()
            },
            onActivate = viewModel::activate,
            onRefresh = {
                if (embedded) prepareEmbedded()
                else viewModel.refreshCatalog()
            },
            onSelectExperience = viewModel::selectExperience,
            onOpenTarget = viewModel::selectTarget,
            onStartTracking = {
                val preciseGranted = ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                ) ==
                    PackageManager.PERMISSION_GRANTED
                if (preciseGranted) checkBatteryAndStart()
                else {
                    pendingTrackingStart = true
                    // Coarse is requested alongside fine, and notifications are added on Android
                    // 13+, so one prompt covers all of them; only fine decides whether tracking
                    // starts.
                    val permissions = mutableListOf(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                    )
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        permissions += Manifest.permission.POST_NOTIFICATIONS
                    }
                    requestLocation.launch(permissions.toTypedArray())
                }
            },
            onPause = { trackingAction("mx.lanrilix.training.PAUSE") },
            onResume = { trackingAction("mx.lanrilix.training.RESUME") },
            onFinish = { trackingAction("mx.lanrilix.training.FINISH") },
            onHome = viewModel::showHome,
            onExperience = viewModel::showExperience,
            onHistory = viewModel::showHistory,
            onProfile = viewModel::showProfile,
            onOpenResult = viewModel::selectSession,
            onLogout = viewModel::logout,
            onRenewAccess = {
                if (embedded) prepareEmbedded() else viewModel.renewAccess()
            },
            onRecoverHistory = { viewModel.recoverHistory() },
            onCheckUpdates = { viewModel.checkUpdates() },
            onConsumeMessage = viewModel::clearMessage,
            onConsumeFeedback = viewModel::dismissFeedback,
            onSelectMode = viewModel::selectMode,
            onDeleteSession = viewModel::deleteSession,
            onShareResult = ::shareResult,
        )
    }

    // Builds the share image off the main thread.
    fun shareResult(session: TrainingSession, caption: String) {
        val app = application as VnTrainingApplication
        // Database reads and image building run on a new thread, and both outcomes post back to
        // the UI thread with runOnUiThread.
        Thread {
            // Any exception from the reads or the image build becomes a user message instead of
            // crashing the thread.
            runCatching {
                ResultShare.create(
                    context = this,
                    session = session,
                    track = app.trainingDatabase.points(session.id, limit = Int.MAX_VALUE),
                    route = app.trainingDatabase.routePoints(session.targetId),
                    catalogMaximum = app.trainingDatabase.targets()
                        .firstOrNull { it.id == session.targetId }
                        ?.maxElevationM,
                    note = caption,
                    catalogExperience = app.trainingDatabase.targets()
                        .firstOrNull { it.id == session.targetId }
                        ?.experience,
                )
            }.onSuccess { file ->
                runOnUiThread { ResultShare.open(this, file) }
            }.onFailure {
                runOnUiThread {
                    viewModel.showMessage("No se pudo preparar la imagen. Intenta de nuevo.")
                }
            }
        }.start()
    }

    private fun startNewTracking() {
        // A null session ends the start silently, without warmup hand-off or service intent.
        val session = viewModel.createSession() ?: return
        // The warmup is handed to the new session id before the service is started.
        GpsWarmup.offerTo(session.id)
        val intent = Intent(this, LocationTrackingService::class.java)
            .setAction("mx.lanrilix.training.START")
            .putExtra("session_id", session.id)
        // Started as a foreground service with the START action and the new session id, the same
        // intent onResume sends.
        ContextCompat.startForegroundService(this, intent)
    }

    // Power saving or a background battery restriction can stop the GPS while the screen
    // is locked, so warn before starting.
    private fun checkBatteryAndStart() {
        val powerManager = getSystemService(PowerManager::class.java)
        // isBackgroundRestricted exists only from API 28, so older versions count as unrestricted.
        val restricted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
            getSystemService(ActivityManager::class.java).isBackgroundRestricted
        // With neither power save nor restriction, tracking starts at once; otherwise the dialog
        // offers settings, start anyway, or cancel.
        if (!powerManager.isPowerSaveMode && !restricted) {
            startNewTracking()
            return
        }
        AlertDialog.Builder(this)
            .setTitle("Antes de bloquear la pantalla")
            .setMessage(
                "El ahorro de energía o las restricciones de batería pueden detener el GPS al bloquear el teléfono. Desactiva el ahorro de energía y permite que VN Training funcione sin restricciones de batería. Después vuelve e inicia tu actividad.",
            )
            .setPositiveButton("Revisar batería") { _, _ ->
                val intent = if (restricted) Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:$packageName"),
                ) else Intent(Settings.ACTION_BATTERY_SAVER_SETTINGS)
                // If no settings screen can be opened, a message names the manual path; this
                // button never starts tracking.
                runCatching { startActivity(intent) }.onFailure {
                    viewModel.showMessage(
                        "Abre Ajustes > Batería y desactiva el ahorro de energía antes de entrenar.",
                    )
                }
            }
            .setNegativeButton("Iniciar de todos modos") { _, _ -> startNewTracking() }
            .setNeutralButton("Cancelar", null)
            .show()
    }

    private fun trackingAction(action: String) {
        // With no active session this is a no-op, and afterTrackingAction is not called.
        val sessionId = viewModel.state.activeSession?.id ?: return
        // Carries the same session_id extra as the START intent, with the given action.
        startService(
            Intent(this, LocationTrackingService::class.java)
                .setAction(action)
                .putExtra("session_id", sessionId),
        )
        // Called after the intent has been sent.
        viewModel.afterTrackingAction()
    }

    override fun onResume() {
        super.onResume()
        // Restarts the warmup that onPause stopped; the DisposableEffect does not rerun when the
        // screen is unchanged.
        if (viewModel.state.screen in listOf(AppScreen.TARGET, AppScreen.FREE)) {
            GpsWarmup.start(this)
        }
        // Only PREPARING or ACTIVE sessions qualify; any other status, or no session, returns
        // here.
        val activeSession = viewModel.state.activeSession?.takeIf {
            it.status == SessionStatus.PREPARING || it.status == SessionStatus.ACTIVE
        } ?: return
        val preciseLocation = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.ACCESS_FINE_LOCATION,
        ) ==
            PackageManager.PERMISSION_GRANTED
        if (preciseLocation) {
            // Restart tracking for a session that is still preparing or active.
            val intent = Intent(this, LocationTrackingService::class.java)
                .setAction("mx.lanrilix.training.START")
                .putExtra("session_id", activeSession.id)
            // Sent on every resume while the session qualifies, and skipped entirely without fine
            // location.
            ContextCompat.startForegroundService(this, intent)
        }
    }

    override fun onPause() {
        // Stops warmup whenever the activity leaves the foreground, whatever screen is shown.
        GpsWarmup.stop()
        super.onPause()
    }
}
