/*
 * Holds the training app's screen state in a Compose state holder and drives it from the local
 * training database, the stored auth session and the remote training API. Sign-in, catalog
 * refresh, history recovery and update checks do their network work on plain background threads
 * and apply results by posting back to the main-thread handler. A once-per-second ticker reloads
 * local data so screens follow session changes made elsewhere, such as by tracking or sync. The
 * stored session acts as the source of truth for which account owns local data, and account
 * switches are refused while that account still has unsynced sessions.
 */
package mx.lanrilix.training

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import java.net.SocketTimeoutException
import mx.lanrilix.training.core.AuthSession
import mx.lanrilix.training.core.SessionStatus
import mx.lanrilix.training.core.SyncStatus
import mx.lanrilix.training.core.TrainingMode
import mx.lanrilix.training.core.TrainingSession
import mx.lanrilix.training.core.TrainingTarget
import mx.lanrilix.training.data.ApiException
import mx.lanrilix.training.data.AppDistribution
import mx.lanrilix.training.sync.SyncCoordinator
import mx.lanrilix.training.sync.SyncEngine

/**
 * Background threads never write stateHolder directly; they post to handler, so every state
 * copy-and-set happens on the main looper.
 */
class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val app = application as VnTrainingApplication
    private val handler = Handler(Looper.getMainLooper())
    private val stateHolder = mutableStateOf(UiState())
    /**
     * Starts at zero, so the first tick that finds the device online is already more than six
     * hours past it and triggers an update check.
     */
    private var lastUpdateCheck = 0L
    /**
     * Set while a Master activation request is in flight, so repeated calls to activateFromMaster
     * return early until its result is posted back.
     */
    private var preparingMaster = false

    /**
     * Set and cleared on the main thread around recoverHistory; while true, activate, logout and
     * renewAccess refuse to run.
     */
    @Volatile
    private var recovering = false
    val state: UiState get() = stateHolder.value
    private fun setState(value: UiState) { stateHolder.value = value }

    private val ticker = object : Runnable {
        override fun run() {
            // Captured before reloadLocal refreshes online, so a change from offline to online on
            // this tick can be detected.
            val wasOnline = state.online
            reloadLocal()
            // Busca actualizaciones al recuperar la conexión o cada 6 horas.
            if (state.online && (!wasOnline || System.currentTimeMillis() - lastUpdateCheck > 6 * 60 * 60 * 1000)) checkUpdates(silent = true)
            // Re-posts itself every second until onCleared removes it.
            handler.postDelayed(this, 1_000)
        }
    }

    /**
     * The start screen is LOGIN without a stored session, ACTIVE if the database still has an
     * unfinished session, and MODES otherwise.
     */
    init {
        val auth = app.trainingSessionStore.load()
        val active = app.trainingDatabase.activeSession()
        setState(
            state.copy(
                screen = if (auth == null) AppScreen.LOGIN else if (active != null) AppScreen.ACTIVE else AppScreen.MODES,
                auth = auth,
                targets = app.trainingDatabase.targets(),
                history = app.trainingDatabase.history(),
                activeSession = active,
                activeRoutePoints = active?.let { app.trainingDatabase.routePoints(it.targetId) } ?: emptyList(),
                activeTrackPoint = active?.let { app.trainingDatabase.lastPoint(it.id) },
                online = isOnline()
            )
        )
        handler.post(ticker)
        // Any history entry not yet SYNCED starts background sync right away.
        if (auth != null && state.history.any { it.syncStatus != SyncStatus.SYNCED }) SyncCoordinator.kick(application)
        // Dentro de Master no se refresca el catálogo ni se recupera el historial al iniciar.
        if (auth != null && isOnline() && application.packageName != "mx.lanrilix.master") {
            refreshCatalog(silent = true)
            // Uses the same key format as recoverHistory, so once the metadata step has run for
            // this server and user, startup no longer triggers automatic recovery.
            val flag = "metadata-v1:${auth.apiUrl}:${auth.userId}"
            if (!app.getSharedPreferences("training_recovery", Context.MODE_PRIVATE).getBoolean(flag, false)) recoverHistory(automatic = true)
        }
    }

    fun activateFromMaster(masterApiUrl: String, masterToken: String, masterUserId: String) {
        if (state.loading || preparingMaster) return
        val current = app.trainingSessionStore.load()
        // The stored API URL must equal the Master URL with its last path segment replaced, for
        // example a/b/master.php becomes a/b/public-api.php, and the session must still be allowed
        // to train.
        val sameSession = current?.userId == masterUserId && current.apiUrl == masterApiUrl.substringBeforeLast('/') + "/public-api.php" && current.canTrain()
        // A null stored session also counts as a different user here, so any pending sessions
        // block activation.
        if (current?.userId != masterUserId && app.trainingDatabase.pendingSessions().isNotEmpty()) {
            showEmbeddedError("Este teléfono tiene entrenamientos pendientes de otra cuenta. Sincronízalos antes de cambiar de usuario.")
            return
        }
        if (!isOnline()) {
            // Offline, an already prepared session for the same Master user is reused as is and no
            // request is made.
            if (sameSession) setState(state.copy(auth = current, screen = if (state.activeSession != null) AppScreen.ACTIVE else AppScreen.HOME, embeddedError = null))
            else showEmbeddedError("Conéctate una vez para preparar Training dentro de Master. Después podrás entrenar sin señal.")
            return
        }
        preparingMaster = true
        // For the same session the user goes straight to ACTIVE or HOME with no loading indicator
        // while the refresh runs in the background; otherwise the current screen stays behind a
        // loading state.
        setState(
            state.copy(
                screen = if (sameSession) if (state.activeSession != null) AppScreen.ACTIVE else AppScreen.HOME else state.screen,
                loading = !sameSession, message = null, embeddedError = null
            )
        )
        Thread {
            runCatching {
                val result = app.trainingApi.activateFromMaster(masterApiUrl, masterToken)
                // The returned session must belong to the Master user that asked, or nothing is
                // saved.
                if (result.auth.userId != masterUserId)
                    throw IllegalStateException("La sesión de Training no corresponde a esta cuenta de Master.")

                val previousOwner = app.trainingSessionStore.ownerId()
                // Local data of another account is cleared only after the request has succeeded
                // and before the new session is saved.
                if (previousOwner != null && previousOwner != masterUserId)
                    app.trainingDatabase.clearPreviousAccount()

                app.trainingSessionStore.save(result.auth)
                app.trainingDatabase.replaceTargets(result.targets)
                result
            }.onSuccess { result ->
                handler.post {
                    preparingMaster = false
                    setState(state.copy(auth = result.auth, targets = result.targets, screen = if (state.activeSession != null) AppScreen.ACTIVE else AppScreen.HOME, online = true, loading = false, embeddedError = null))
                }
                // Runs on this worker thread after the state update is posted, fetching each
                // route's geometry and then posting its own refresh.
                cacheRouteGeometries(result.auth, result.targets)
            }.onFailure { error ->
                handler.post {
                    preparingMaster = false
                    // A timeout gets its own message, an IllegalStateException with a message
                    // (such as the user mismatch above) shows that message, and anything else goes
                    // through friendly.
                    val message = if (error is SocketTimeoutException) "VN Admin tardó demasiado en responder. Reintenta con conexión; no necesitas activar otra app." else (error as? IllegalStateException)?.message ?: friendly(error)
                    // The general message is shown only when the user was already moved to a
                    // usable screen; the embedded error is always set.
                    setState(state.copy(loading = false, online = isOnline(), message = if (sameSession) message else null, embeddedError = message))
                }
            }
        }.start()
    }

    /**
     * Checks run in order: recovery in progress, a server change while sessions are pending, then
     * the code format, and only then does loading start.
     */
    fun activate(code: String, apiUrl: String) {
        if (recovering) return showMessage("Espera a que termine la recuperación del historial.")
        val normalizedApi = normalizeApiUrl(apiUrl)
        if (app.trainingDatabase.pendingSessions().isNotEmpty()) {
            val currentApi = app.trainingSessionStore.ownerApiUrl()
            if (currentApi != null && currentApi != normalizedApi)
                return showMessage("Sincroniza tus entrenamientos con el servidor anterior antes de cambiar de servidor.")
        }
        if (!code.uppercase().matches(Regex("^VN-\\d{5}-[A-HJ-NP-Z]{2}$"))) return showMessage("Revisa el código. Debe verse como VN-12345-AA.")
        setState(state.copy(loading = true, message = null))
        Thread {
            runCatching { app.trainingApi.activate(normalizedApi, code, app.trainingDeviceKey()) }.onSuccess { result ->
                val previousOwner = app.trainingSessionStore.ownerId()
                // The owner counts as changed when either the user id or the API URL differs from
                // the stored owner; the pending check is repeated on this thread right before
                // local data would be cleared.
                if (previousOwner != null && (previousOwner != result.auth.userId || app.trainingSessionStore.ownerApiUrl() != result.auth.apiUrl)) {
                    if (app.trainingDatabase.pendingSessions().isNotEmpty()) {
                        handler.post { setState(state.copy(loading = false, message = "Este teléfono conserva entrenamientos pendientes de otra cuenta. Recupera y sincroniza esa cuenta antes de cambiar de usuario.")) }
                        return@Thread
                    }
                    app.trainingDatabase.clearPreviousAccount()
                }
                app.trainingSessionStore.save(result.auth); app.trainingDatabase.replaceTargets(result.targets)
                // The session is saved before the state update is posted, and recovery is posted
                // after it, because recoverHistory reads state.auth and returns when it is null.
                handler.post { setState(state.copy(auth = result.auth, targets = result.targets, screen = AppScreen.MODES, loading = false, online = true)) }
                handler.post { recoverHistory(automatic = true) }
                cacheRouteGeometries(result.auth, result.targets)
            }.onFailure { error -> handler.post { setState(state.copy(loading = false, online = isOnline(), message = friendly(error))) } }
        }.start()
    }

    fun refreshCatalog(silent: Boolean = false) {
        // The auth captured here is reused throughout, so the result belongs to the account that
        // started the refresh.
        val auth = state.auth ?: return
        // A refresh that ends after a logout or an account switch saves nothing: the stored
        // session must still be the one it started with.
        val stillSignedIn = { SyncEngine.sameAccess(app, auth) }
        if (!silent) setState(state.copy(loading = true, message = null))
        Thread {
            runCatching { app.trainingApi.catalog(auth, app.trainingDeviceKey()) }.onSuccess { refreshed ->
                if (!stillSignedIn()) return@onSuccess
                app.trainingDatabase.replaceTargets(refreshed.targets)
                // Only the activation status, expiry and offline limit come from the server; the
                // rest of the stored session is kept.
                val updated = auth.copy(activationStatus = refreshed.activationStatus, expiresAt = refreshed.expiresAt, offlineUntil = refreshed.offlineUntil)
                app.trainingSessionStore.save(updated)
                // Checked again on the main thread because a logout or switch can happen between
                // the save and this post.
                handler.post { if (stillSignedIn()) setState(state.copy(auth = updated, targets = refreshed.targets, loading = false, online = true)) }
                cacheRouteGeometries(updated, refreshed.targets)
            }.onFailure { error ->
                handler.post {
                    // A 401 or 403 marks the stored session revoked instead of clearing it;
                    // loading and online are reset in every case.
                    if (error is ApiException && error.status in listOf(401, 403) && stillSignedIn()) {
                        val revoked = auth.copy(activationStatus = "revoked")
                        app.trainingSessionStore.save(revoked); setState(state.copy(auth = revoked))
                    }
                    setState(state.copy(loading = false, online = isOnline(), message = if (silent) null else friendly(error)))
                }
            }
        }.start()
    }

    fun checkUpdates(silent: Boolean = false) {
        // Set before the thread starts, so the ticker does not start a second check while this one
        // runs.
        lastUpdateCheck = System.currentTimeMillis()
        val api = state.auth?.apiUrl ?: "https://training-api.example/public-api.php"
        Thread {
            val available = AppDistribution.check(app, api)
            // Three results: the check failed, no newer release is known, or a release is
            // available.
            if (!silent) handler.post { showMessage(when { !available -> "No se pudo consultar la publicación. Revisa la conexión o actualiza VN Admin."; AppDistribution.release == null -> "Tienes la versión publicada más reciente."; else -> "Hay una nueva versión disponible en Perfil." }) }
        }.start()
    }

    fun recoverHistory(automatic: Boolean = false) {
        val auth = state.auth ?: return
        if (recovering) return
        // Automatic recovery gives up silently when offline; a recovery the user asked for
        // explains why.
        if (!isOnline()) { if (!automatic) showMessage("Conéctate a Internet para recuperar el historial."); return }
        recovering = true; setState(state.copy(restoring = true, recoveryStatus = null))
        Thread {
            runCatching {
                val capabilities = app.trainingApi.request("${auth.apiUrl}?action=training-distribution", "GET")
                // A server reporting a recoveryVersion below 1 stops recovery with a message
                // asking to update the server.
                if (capabilities.optInt("recoveryVersion") < 1) throw IllegalStateException("Actualiza VN Admin para habilitar la recuperación.")
                val prefs = app.getSharedPreferences("training_recovery", Context.MODE_PRIVATE)
                val metadataFlag = "metadata-v1:${auth.apiUrl}:${auth.userId}"
                // Queues the history metadata for sync and marks it done once per server and user,
                // then starts sync.
                if (!prefs.getBoolean(metadataFlag, false)) { app.trainingDatabase.queueHistoryMetadataSync(); prefs.edit().putBoolean(metadataFlag, true).apply(); SyncCoordinator.kick(app) }
                // The check passed in compares the stored session with the one recovery started
                // with, so it fails after a logout or a switch of user or server.
                mx.lanrilix.training.data.recoverHistory(app.trainingApi, auth, app.trainingDeviceKey(), app.trainingDatabase) {
                    val current = app.trainingSessionStore.load(); current?.userId == auth.userId && current.apiUrl == auth.apiUrl
                }
            }.onSuccess { recovered ->
                handler.post { if (!automatic || recovered > 0) showMessage(if (recovered > 0) "Recuperamos $recovered actividades de tu cuenta." else "Tu historial está al día. No hay actividades nuevas para recuperar.") }
            }.onFailure { error -> handler.post {
                // A 404 is read as a server without recovery support; failures that are not an
                // IllegalStateException with a message get a generic retry message.
                val message = if (error is ApiException && error.status == 404) "Actualiza VN Admin para recuperar el historial de tu cuenta." else (error as? IllegalStateException)?.message ?: "No terminó la recuperación. Reintenta con Internet; tus actividades locales se conservan."
                setState(state.copy(recoveryStatus = message)); if (!automatic) showMessage(message)
            } }
            // Posted after the success or failure post, so on the main looper the result message
            // is applied before restoring ends and local data reloads.
            handler.post { recovering = false; setState(state.copy(restoring = false)); reloadLocal() }
        }.start()
    }

    fun selectExperience(experience: String) = setState(state.copy(screen = AppScreen.EXPERIENCE, selectedExperience = experience, selectedTarget = null))
    fun selectTarget(target: TrainingTarget) = setState(state.copy(screen = AppScreen.TARGET, selectedExperience = target.experience, selectedTarget = target, selectedRoutePoints = app.trainingDatabase.routePoints(target.id)))
    fun createSession(): TrainingSession? {
        // Reads the stored session rather than state.auth, so a revoked or expired access blocks
        // starting even if the screen still shows the old one.
        app.trainingSessionStore.load()?.takeIf { it.canTrain() }
            ?: return null.also { showMessage("Actualiza el catálogo con Internet para validar o renovar tu acceso a Training.") }
        val free = state.screen == AppScreen.FREE
        // Free mode uses a placeholder target with an empty id; in route mode, having no selected
        // target returns null with no message.
        val target = if (free) TrainingTarget("", "Entrenamiento libre", "", 0.0, 0.0, 0.0, 0, 1) else state.selectedTarget ?: return null
        val result = runCatching { app.trainingDatabase.createSession(target, true, if (free) TrainingMode.FREE else TrainingMode.ROUTE) }
        // Any failure from the database is shown to the user, and the screen does not change.
        result.exceptionOrNull()?.let { showMessage(it.message ?: "No se pudo iniciar el entrenamiento.") }
        return result.getOrNull()?.also { setState(state.copy(screen = AppScreen.ACTIVE, activeSession = it, activeRoutePoints = app.trainingDatabase.routePoints(it.targetId), activeTrackPoint = null)) }
    }

    fun reloadLocal() {
        val active = app.trainingDatabase.activeSession(); val history = app.trainingDatabase.history(); val online = isOnline()
        // Route points are reused while the active target stays the same and some are already
        // loaded, so the ticker does not reread them every second.
        val route = if (active == null) emptyList() else if (state.activeSession?.targetId == active.targetId && state.activeRoutePoints.isNotEmpty()) state.activeRoutePoints else app.trainingDatabase.routePoints(active.targetId)
        // An active session moves every screen except LOGIN to ACTIVE; when the session ends while
        // on ACTIVE, the user lands on HOME if it was still PREPARING and on HISTORY otherwise.
        val screen = if (active != null && state.screen !in listOf(AppScreen.ACTIVE, AppScreen.LOGIN)) AppScreen.ACTIVE else if (active == null && state.screen == AppScreen.ACTIVE) { if (state.activeSession?.status == SessionStatus.PREPARING) AppScreen.HOME else AppScreen.HISTORY } else state.screen
        // The stored session is reloaded on each call, so a session cleared or replaced elsewhere
        // shows up within one tick.
        setState(state.copy(screen = screen, auth = app.trainingSessionStore.load(), history = history, activeSession = active, activeRoutePoints = route,
            activeTrackPoint = active?.let { app.trainingDatabase.lastPoint(it.id) }, online = online, feedbackSession = app.trainingDatabase.pendingFeedback()))
    }

    fun afterTrackingAction() = reloadLocal()
    fun dismissFeedback() { state.feedbackSession?.let { app.trainingDatabase.dismissFeedback(it.id) }; setState(state.copy(feedbackSession = null)) }
    /**
     * Reloads first so the history list is current when the screen switches.
     */
    fun showHistory() { reloadLocal(); setState(state.copy(screen = AppScreen.HISTORY)) }
    fun showHome() = setState(state.copy(screen = if (state.activeSession != null) AppScreen.ACTIVE else AppScreen.MODES, selectedExperience = null, selectedTarget = null, selectedRoutePoints = emptyList()))
    fun selectMode(free: Boolean) = setState(state.copy(screen = if (free) AppScreen.FREE else AppScreen.HOME))
    fun showExperience() = setState(state.copy(screen = if (state.selectedExperience == null) AppScreen.HOME else AppScreen.EXPERIENCE, selectedTarget = null, selectedRoutePoints = emptyList()))
    fun showProfile() = setState(state.copy(screen = AppScreen.PROFILE))
    /**
     * Loads the whole track, with no point limit, for the detail screen.
     */
    fun selectSession(session: TrainingSession) = setState(state.copy(screen = AppScreen.SESSION, selectedSession = session, selectedTrack = app.trainingDatabase.points(session.id, limit = Int.MAX_VALUE), sessionRoute = app.trainingDatabase.routePoints(session.targetId)))

    fun deleteSession(session: TrainingSession) {
        // When the database refuses the deletion, nothing changes and the user is asked to try
        // again later.
        if (!app.trainingDatabase.deleteHistory(session.id)) return showMessage("Esta actividad se está sincronizando. Intenta eliminarla en un momento.")
        setState(state.copy(screen = AppScreen.HISTORY, selectedSession = null, selectedTrack = emptyList(), sessionRoute = emptyList()))
        reloadLocal()
    }
    fun syncNow() {
        if (!isOnline()) return showMessage("La actividad queda guardada. Se sincronizará cuando vuelva Internet.")
        // Sessions whose sync failed go back to PENDING so the next sync run tries them again.
        app.trainingDatabase.history().filter { it.syncStatus == SyncStatus.ERROR }.forEach { app.trainingDatabase.markSync(it.id, SyncStatus.PENDING) }
        SyncCoordinator.kick(getApplication<Application>()); showMessage("Sincronización programada.")
    }
    fun logout() {
        if (recovering) return showMessage("Espera a que termine la recuperación del historial.")
        if (state.activeSession != null) return showMessage("Finaliza el entrenamiento antes de cerrar sesión.")
        if (app.trainingDatabase.pendingSessions().isNotEmpty()) return showMessage("Sincroniza tus entrenamientos pendientes antes de cerrar sesión.")
        // Starts from a fresh UiState but keeps the locally stored targets.
        app.trainingSessionStore.clear(); setState(UiState(targets = app.trainingDatabase.targets(), online = isOnline()))
    }

    fun renewAccess() {
        if (recovering) return showMessage("Espera a que termine la recuperación del historial.")
        if (state.activeSession != null) return showMessage("Finaliza el entrenamiento antes de renovar el acceso.")
        // Goes back to LOGIN while keeping the current auth in state, so activate can replace it.
        setState(state.copy(screen = AppScreen.LOGIN, message = null))
    }

    fun showMessage(message: String) = setState(state.copy(message = message))
    fun showEmbeddedError(message: String) = setState(state.copy(loading = false, online = isOnline(), embeddedError = message))
    fun clearMessage() = setState(state.copy(message = null))
    /**
     * Called from worker threads; a target whose geometry request fails keeps its old route
     * points.
     */
    private fun cacheRouteGeometries(auth: AuthSession, targets: List<TrainingTarget>) {
        targets.forEach { target ->
            runCatching { app.trainingApi.routeGeometry(auth, app.trainingDeviceKey(), target.id) }.onSuccess { route ->
                app.trainingDatabase.replaceRoutePoints(target.id, route)
            }
        }
        handler.post {
            val selected = state.selectedTarget; val active = state.activeSession
            val refreshedTargets = app.trainingDatabase.targets()
            // Replaces the selected target with its refreshed copy that has the same id, or keeps
            // the old one if it is no longer in the catalog.
            val refreshedSelected = selected?.let { current -> refreshedTargets.find { it.id == current.id } ?: current }
            val selectedRoute = selected?.let { app.trainingDatabase.routePoints(it.id) } ?: emptyList()
            val activeRoute = active?.let { app.trainingDatabase.routePoints(it.targetId) } ?: emptyList()
            setState(state.copy(targets = refreshedTargets, selectedTarget = refreshedSelected, selectedRoutePoints = selectedRoute, activeRoutePoints = activeRoute))
        }
    }
    /**
     * Counts as online only when the active network has internet capability and Android has
     * validated it.
     */
    private fun isOnline(): Boolean { val manager = getApplication<Application>().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager; val network = manager.activeNetwork ?: return false; val caps = manager.getNetworkCapabilities(network) ?: return false; return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) }
    /**
     * Trims spaces and trailing slashes, then adds the endpoint file once, for example " host/api/
     * " becomes "host/api/public-api.php".
     */
    private fun normalizeApiUrl(value: String): String { val cleaned = value.trim().trimEnd('/'); return if (cleaned.endsWith("public-api.php")) cleaned else "$cleaned/public-api.php" }
    /**
     * Errors other than ApiException are worded by current connectivity when the message is built,
     * not by the cause of the error.
     */
    private fun friendly(error: Throwable): String = when (error) { is ApiException -> error.message ?: "VN Admin rechazó la solicitud."; else -> if (!isOnline()) "Sin Internet. Tus datos guardados siguen disponibles." else "No se pudo conectar con VN Admin." }
    /**
     * Removing the ticker stops its once-per-second reload.
     */
    override fun onCleared() { handler.removeCallbacks(ticker) }
}
