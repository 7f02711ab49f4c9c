package mx.lanrilix.training.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import mx.lanrilix.training.AppScreen
import mx.lanrilix.training.BuildConfig
import mx.lanrilix.training.UiState
import mx.lanrilix.training.core.AuthSession
import mx.lanrilix.training.core.RoutePoint
import mx.lanrilix.training.core.SessionStatus
import mx.lanrilix.training.core.SyncStatus
import mx.lanrilix.training.core.TrainingMode
import mx.lanrilix.training.core.TrainingProgress
import mx.lanrilix.training.core.TrainingProgressCalculator
import mx.lanrilix.training.core.TrainingSession
import mx.lanrilix.training.core.TrainingTarget
import mx.lanrilix.training.core.bestProgress
import mx.lanrilix.training.data.TrainingApi

/** Screens that draw their own layout; they get the offline banner above them, the lists as an item. */
private val unlistedScreens = setOf(AppScreen.MODES, AppScreen.FREE, AppScreen.HISTORY, AppScreen.SESSION)

/**
 * The whole app around UiState: a top bar, the screen of state.screen, the bottom bar once signed
 * in, and the message, feedback and share dialogs. Inside Master (embedded) the code entry gives
 * way to the Master access notice. masterUserId is not shown.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TrainingApp(
    state: UiState,
    embedded: Boolean,
    masterUserId: String?,
    onActivateMaster: () -> Unit,
    onBack: () -> Unit,
    onActivate: (String, String) -> Unit,
    onRefresh: () -> Unit,
    onSelectExperience: (String) -> Unit,
    onOpenTarget: (TrainingTarget) -> Unit,
    onStartTracking: () -> Unit,
    onPause: () -> Unit,
    onResume: () -> Unit,
    onFinish: () -> Unit,
    onHome: () -> Unit,
    onExperience: () -> Unit,
    onHistory: () -> Unit,
    onProfile: () -> Unit,
    onOpenResult: (TrainingSession) -> Unit,
    onLogout: () -> Unit,
    onRenewAccess: () -> Unit,
    onRecoverHistory: () -> Unit,
    onCheckUpdates: () -> Unit,
    onConsumeMessage: () -> Unit,
    onConsumeFeedback: () -> Unit,
    onSelectMode: (Boolean) -> Unit,
    onDeleteSession: (TrainingSession) -> Unit,
    onShareResult: (TrainingSession, String) -> Unit,
) {
    val signedIn = state.auth != null && state.screen != AppScreen.LOGIN
    // The session whose share note is being written, from the history, a saved session or the
    // feedback dialog.
    var sharing by remember { mutableStateOf<TrainingSession?>(null) }
    val back = when (state.screen) {
        AppScreen.EXPERIENCE -> { { onSelectMode(false) } }
        AppScreen.TARGET -> onExperience
        AppScreen.SESSION -> onHistory
        else -> null
    }
    Scaffold(
        topBar = {
            TopAppBar(
                title = appTitleText,
                navigationIcon = back?.let { { IconButton(onClick = it, content = backIcon) } } ?: emptyContent,
                actions = { if (signedIn) IconButton(onClick = onRefresh, content = refreshIcon) },
            )
        },
        bottomBar = {
            if (signedIn) {
                NavigationBar(containerColor = Color.White) {
                    NavigationBarItem(
                        selected = state.screen !in listOf(AppScreen.HISTORY, AppScreen.SESSION, AppScreen.PROFILE),
                        onClick = onHome, icon = homeTabIcon, label = homeTabLabel,
                    )
                    NavigationBarItem(
                        selected = state.screen == AppScreen.HISTORY || state.screen == AppScreen.SESSION,
                        onClick = onHistory, icon = historyTabIcon, label = historyTabLabel,
                    )
                    NavigationBarItem(
                        selected = state.screen == AppScreen.PROFILE,
                        onClick = onProfile, icon = profileTabIcon, label = profileTabLabel,
                    )
                }
            }
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            if (state.loading) LinearProgressIndicator(Modifier.fillMaxWidth(), color = VnInk, trackColor = VnLine)
            if (!state.online && state.screen in unlistedScreens) {
                Box(Modifier.padding(start = 16.dp, top = 12.dp, end = 16.dp)) { OfflineBanner() }
            }
            if (embedded && (state.screen == AppScreen.LOGIN || state.embeddedError != null)) {
                MasterAccessNotice(state.embeddedError, onActivateMaster, onBack)
            }
            when (state.screen) {
                AppScreen.LOGIN -> if (!embedded) LoginScreen(state.online, state.auth != null, onActivate, onHome)
                AppScreen.MODES -> ModeSelection(onMode = onSelectMode)
                AppScreen.HOME -> ScreenList(state.online) { homeItems(state, onSelectExperience) }
                AppScreen.FREE -> FreeStartScreen(onStart = onStartTracking, onBack = onHome)
                AppScreen.EXPERIENCE -> ScreenList(state.online) {
                    val experience = state.selectedExperience.orEmpty().ifBlank { "Entrenamiento" }
                    val routes = state.targets.filter { it.experience.ifBlank { "Entrenamiento" } == experience }
                    item { Header("EXPERIENCIA", experience) }
                    if (routes.isEmpty()) item(content = noRoutesItem)
                    val targetContent = TargetItemContent(routes, state.history, onOpenTarget)
                    items(
                        count = routes.size,
                        key = ExperienceKey({ it.id }, routes),
                        contentType = ExperienceContentType(ExperienceNullContentType, routes),
                    ) { index -> targetContent.invoke(this, index) }
                }
                AppScreen.TARGET -> ScreenList(state.online) {
                    state.selectedTarget?.let { target -> targetItems(target, state, onSelectExperience, onStartTracking) }
                }
                AppScreen.ACTIVE -> ScreenList(state.online) {
                    state.activeSession?.let { session ->
                        item { ActiveSessionPanel(session, state.activeRoutePoints, onPause, onResume, onFinish) }
                    }
                }
                AppScreen.HISTORY -> SessionHistory(state.history, onSelect = onOpenResult, onDelete = onDeleteSession, onShare = { sharing = it })
                AppScreen.SESSION -> state.selectedSession?.let { session ->
                    SavedSessionScreen(
                        session,
                        route = state.sessionRoute,
                        track = state.selectedTrack,
                        onBack = onHistory,
                        onShare = { sharing = session },
                        onDelete = { onDeleteSession(session) },
                    )
                }
                AppScreen.PROFILE -> ScreenList(state.online) {
                    item(content = profileHeaderItem)
                    state.auth?.let { auth -> item { AccountCard(auth) } }
                    item { DistributionSettings(state.restoring, state.recoveryStatus, onRecoverHistory, onCheckUpdates) }
                    item {
                        OutlinedButton(onClick = onRenewAccess, modifier = Modifier.fillMaxWidth(), shape = SportControlShape, content = renewAccessButtonContent)
                    }
                    item { TextButton(onClick = onLogout, modifier = Modifier.fillMaxWidth(), content = logoutButtonContent) }
                }
            }
        }
    }
    state.message?.let { message ->
        AlertDialog(
            onDismissRequest = onConsumeMessage,
            confirmButton = { TextButton(onClick = onConsumeMessage, content = understoodButtonContent) },
            text = { Text(message) },
        )
    }
    state.feedbackSession?.let { session ->
        TrainingFeedbackDialog(session, onDismiss = onConsumeFeedback, onShare = { sharing = session })
    }
    sharing?.let { session ->
        ShareNoteDialog(session.id, onDismiss = { sharing = null }, onShare = { note ->
            sharing = null
            onShareResult(session, note)
        })
    }
    DistributionOverlay(state)
}

/** A screen's lazy list, with the offline banner as its first item while offline. */
@Composable
private fun ScreenList(online: Boolean, content: LazyListScope.() -> Unit) {
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        if (!online) item(content = offlineBannerItem)
        content()
    }
}

/**
 * The HOME list: one card per experience, in the order the targets come, with its route names as
 * levels; then the routes completed at 100% in a ROUTE session, or the hint while there are none.
 */
private fun LazyListScope.homeItems(state: UiState, onSelectExperience: (String) -> Unit) {
    val experiences = state.targets
        .groupBy({ it.experience.ifBlank { "Entrenamiento" } }, { it.name })
        .entries.toList()
    val routeHistory = state.history.filter { it.mode == TrainingMode.ROUTE }
    val completed = state.targets.filter { it.bestProgress(routeHistory)?.complete == true }
    item { Header("MODO RUTA", "Elige una experiencia") }
    if (state.targets.isEmpty()) item(content = noGoalsItem)
    val experienceContent = ExperienceItemContent(experiences, onSelectExperience)
    items(
        count = experiences.size,
        key = ItemKeyAt({ "experience-${(it as Map.Entry<*, *>).key}" }, experiences),
        contentType = ItemContentTypeAt(NullItemType, experiences),
    ) { index -> experienceContent.invoke(this, index) }
    item { Header("TUS LOGROS", "Tramos completados") }
    if (completed.isEmpty()) item(content = completedSegmentsHintItem)
    val achievementContent = HomeItemContent(completed, onSelectExperience)
    items(
        count = completed.size,
        key = HomeKey({ "completed-${it.id}" }, completed),
        contentType = HomeContentType(HomeNullContentType, completed),
    ) { index -> achievementContent.invoke(this, index) }
}

/** The TARGET list: the route's name and figures, its simulated map and height profile, and start. */
private fun LazyListScope.targetItems(
    target: TrainingTarget,
    state: UiState,
    onSelectExperience: (String) -> Unit,
    onStart: () -> Unit,
) {
    state.selectedExperience?.let { experience ->
        item {
            TextButton(onClick = SelectExperienceAction(onSelectExperience, experience)) {
                Text("‹ ${experience.ifBlank { "Entrenamiento" }}", color = VnInkDark)
            }
        }
    }
    item { Header("TRAMO · ${target.difficulty.label}", target.name) }
    item {
        WhiteCard {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Figures(
                    "DISTANCIA" to distance(target.distanceKm * 1_000),
                    "ALTURA GANADA" to "+${meters(target.elevationGainM)}",
                    "ALTURA PERDIDA" to "-${meters(target.elevationLossM)}",
                )
                Figures(
                    "TIEMPO OBJETIVO" to "${target.targetMinutes} min",
                    "ELEVACIÓN MÁX." to elevationLabel(target.maxElevationM),
                )
            }
        }
    }
    item { WhiteCard { SimulatedRouteMap(state.selectedRoutePoints, 0.0) } }
    item { WhiteCard { Column(Modifier.padding(16.dp)) { ElevationProfile(state.selectedRoutePoints) } } }
    item {
        Button(
            onClick = onStart,
            modifier = Modifier.fillMaxWidth().height(54.dp),
            shape = SportControlShape,
            colors = ButtonDefaults.buttonColors(containerColor = VnAccent, contentColor = VnInkDark),
            content = startTrainingButtonContent,
        )
    }
}

/**
 * The running session: time, distance, gain and loss, and for a route its progress and simulated
 * map; pause while ACTIVE, resume while PAUSED, and finish behind a confirmation.
 */
@Composable
private fun ActiveSessionPanel(
    session: TrainingSession,
    route: List<RoutePoint>,
    onPause: () -> Unit,
    onResume: () -> Unit,
    onFinish: () -> Unit,
) {
    val elapsed by rememberActiveElapsed(session)
    var confirmFinish by rememberSaveable(session.id) { mutableStateOf(false) }
    val routeSession = session.mode == TrainingMode.ROUTE
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        SportHero {
            Text(
                when (session.status) {
                    SessionStatus.PREPARING -> "PREPARANDO"
                    SessionStatus.ACTIVE -> "EN CURSO"
                    SessionStatus.PAUSED -> "EN PAUSA"
                    SessionStatus.FINISHED -> "FINALIZADO"
                },
                color = VnAccent, fontSize = 12.sp, fontWeight = FontWeight.Bold, letterSpacing = .8.sp,
            )
            Text(
                if (routeSession) session.targetName else "Entrenamiento libre",
                color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Black, lineHeight = 26.sp,
            )
            Text(clockLabel(elapsed), color = Color.White, fontSize = 44.sp, fontWeight = FontWeight.Black, lineHeight = 48.sp)
            Figures(
                "DISTANCIA" to distance(session.distanceM),
                "ALTURA GANADA" to "+${meters(session.elevationGainM)}",
                "ALTURA PERDIDA" to "-${meters(session.elevationLossM)}",
                light = true,
            )
            if (routeSession) {
                Text(
                    "Avance: ${TrainingProgressCalculator.calculate(session).scorePercent}%",
                    color = VnAccent, fontSize = 16.sp, fontWeight = FontWeight.Bold,
                )
            }
            ElevationStatusNotice(session.id, preparing = session.status == SessionStatus.PREPARING, onStart = onResume)
        }
        if (routeSession) WhiteCard { SimulatedRouteMap(route, session.distanceM) }
        if (session.status == SessionStatus.ACTIVE) {
            OutlinedButton(onClick = onPause, modifier = Modifier.fillMaxWidth().height(52.dp), shape = SportControlShape) {
                Text("Pausar", color = VnInkDark)
            }
        }
        if (session.status == SessionStatus.PAUSED) {
            Button(
                onClick = onResume,
                modifier = Modifier.fillMaxWidth().height(52.dp),
                shape = SportControlShape,
                colors = ButtonDefaults.buttonColors(containerColor = VnAccent, contentColor = VnInkDark),
            ) { Text("Reanudar", fontWeight = FontWeight.Bold) }
        }
        OutlinedButton(
            onClick = { confirmFinish = true },
            modifier = Modifier.fillMaxWidth().height(52.dp),
            shape = SportControlShape,
            colors = ButtonDefaults.outlinedButtonColors(contentColor = VnDanger),
            content = stopButtonContent,
        )
    }
    if (confirmFinish) {
        AlertDialog(
            onDismissRequest = { confirmFinish = false },
            title = finishTrainingTitle,
            text = finishTrainingMessage,
            confirmButton = {
                Button(onClick = {
                    confirmFinish = false
                    onFinish()
                }, content = finishButtonContent)
            },
            dismissButton = { TextButton(onClick = { confirmFinish = false }, content = continueButtonContent) },
        )
    }
}

/** Elapsed milliseconds as hours, minutes and seconds, e.g. 3_725_000 gives "1:02:05". */
private fun clockLabel(ms: Long): String =
    String.format(Locale.US, "%d:%02d:%02d", ms / 3_600_000, ms / 60_000 % 60, ms / 1_000 % 60)

/**
 * The LOGIN screen: access code and VN Admin server, Activar, and the access request. While
 * renewing a signed-in account, Cancelar goes back home.
 */
@Composable
private fun LoginScreen(online: Boolean, renewing: Boolean, onActivate: (String, String) -> Unit, onCancel: () -> Unit) {
    var code by rememberSaveable { mutableStateOf("") }
    var server by rememberSaveable { mutableStateOf(BuildConfig.VN_API_URL) }
    var requesting by rememberSaveable { mutableStateOf(false) }
    ScreenList(online) {
        item { statusBarBrandLine() }
        item { Box(Modifier.fillMaxWidth().height(110.dp), contentAlignment = Alignment.Center) { logoImage() } }
        item { Header("ACCESO", "Activa tu entrenamiento") }
        item {
            OutlinedTextField(
                value = code,
                onValueChange = { code = it },
                modifier = Modifier.fillMaxWidth(),
                label = accessCodeLabel,
                placeholder = accessCodePlaceholder,
                singleLine = true,
            )
        }
        item {
            OutlinedTextField(
                value = server,
                onValueChange = { server = it },
                modifier = Modifier.fillMaxWidth(),
                label = adminServerLabel,
                singleLine = true,
            )
        }
        item {
            Button(
                onClick = { onActivate(code.trim(), server) },
                modifier = Modifier.fillMaxWidth().height(54.dp),
                shape = SportControlShape,
                colors = ButtonDefaults.buttonColors(containerColor = VnAccent, contentColor = VnInkDark),
            ) { Text("Activar", fontWeight = FontWeight.Bold) }
        }
        item { TextButton(onClick = { requesting = true }, modifier = Modifier.fillMaxWidth(), content = requestAccessButtonContent) }
        if (renewing) item { TextButton(onClick = onCancel, modifier = Modifier.fillMaxWidth(), content = cancelButtonContent) }
    }
    if (requesting) AccessRequestDialog(server) { requesting = false }
}

/** Asks VN Admin for an access code; the answer, or the failure, shows in the dialog. */
@Composable
private fun AccessRequestDialog(server: String, onClose: () -> Unit) {
    val name = rememberSaveable { mutableStateOf("") }
    val whatsapp = rememberSaveable { mutableStateOf("") }
    val group = rememberSaveable { mutableStateOf("") }
    val sending = remember { mutableStateOf(false) }
    val sent = rememberSaveable { mutableStateOf(false) }
    val result = rememberSaveable { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    AlertDialog(
        onDismissRequest = onClose,
        title = requestAccessTitle,
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                if (!sent.value) {
                    listOf(name to nameLabel, whatsapp to whatsAppLabel, group to expeditionLabel).forEach { (field, label) ->
                        OutlinedTextField(
                            value = field.value,
                            onValueChange = { field.value = it },
                            modifier = Modifier.fillMaxWidth(),
                            label = label,
                            singleLine = true,
                        )
                    }
                }
                if (result.value.isNotEmpty()) Text(result.value, color = if (sent.value) VnInkDark else VnDanger)
            }
        },
        confirmButton = {
            if (sent.value) Button(onClick = onClose, content = doneButtonContent)
            else Button(onClick = {
                sending.value = true
                result.value = ""
                scope.launch { submitAccessRequest(server, name, whatsapp, group, sending, sent, result) }
            }, enabled = !sending.value) { Text(if (sending.value) "Enviando…" else "Enviar solicitud") }
        },
        dismissButton = { if (!sent.value) TextButton(onClick = onClose, content = cancelRequestButtonContent) },
    )
}

/** Inside Master: the reason access is missing (or that it is being prepared), retry and back. */
@Composable
private fun MasterAccessNotice(message: String?, onRetry: () -> Unit, onBack: () -> Unit) {
    WhiteCard(Modifier.padding(16.dp)) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("Acceso desde Master", color = VnInkDark, fontWeight = FontWeight.Bold)
            Text(message ?: "Preparando tu acceso de Master…", color = if (message == null) VnMuted else VnDanger)
            Button(onClick = onRetry, modifier = Modifier.fillMaxWidth(), shape = SportControlShape, content = retryButtonContent)
            OutlinedButton(onClick = onBack, modifier = Modifier.fillMaxWidth(), shape = SportControlShape, content = backToMasterButtonContent)
        }
    }
}

/** The signed-in account and the dates of its access. */
@Composable
private fun AccountCard(auth: AuthSession) {
    WhiteCard {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(auth.userName, color = VnInkDark, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Text(auth.userLabel, color = VnMuted)
            HorizontalDivider(color = VnLine)
            Figures(
                "ACCESO" to when (auth.activationStatus) { "active" -> "Activo"; "revoked" -> "Revocado"; else -> auth.activationStatus.replaceFirstChar { it.uppercase() } },
                "VENCE" to (auth.expiresAt?.let(::accessDate) ?: "Sin vencimiento"),
            )
            Figures("SIN INTERNET HASTA" to (auth.offlineUntil?.let(::accessDate) ?: "Sin fecha"))
        }
    }
}

/** An ISO instant from VN Admin as a local date; anything else is shown as it came. */
private fun accessDate(value: String): String = runCatching { dateLabel(Instant.parse(value).toEpochMilli()) }.getOrDefault(value)

/** Labelled figures side by side; light draws them on the navy hero. */
@Composable
private fun Figures(vararg figures: Pair<String, String>, light: Boolean = false) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        figures.forEach { (label, value) ->
            Column(Modifier.weight(1f)) {
                Text(label, color = if (light) Color.White.copy(alpha = .7f) else VnMuted, fontSize = 9.sp, fontWeight = FontWeight.Bold, lineHeight = 12.sp)
                Text(value, color = if (light) Color.White else VnInkDark, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold, lineHeight = 19.sp)
            }
        }
    }
}

/** The plain white card with a 1 dp VnLine border used across these screens. */
@Composable
private fun WhiteCard(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    Card(
        modifier = modifier.fillMaxWidth(),
        shape = SportCardShape,
        colors = CardDefaults.cardColors(containerColor = Color.White),
        border = BorderStroke(1.dp, VnLine),
    ) { content() }
}

/** A route completed at 100%, with a check in the brand colour. */
@Composable
fun AchievementCard(target: TrainingTarget, onClick: () -> Unit) {
    Card(
        onClick = onClick,
        shape = SportCardShape,
        colors = CardDefaults.cardColors(containerColor = Color.White),
        border = BorderStroke(1.dp, VnLine),
    ) {
        Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Default.CheckCircle, null, modifier = Modifier.size(28.dp), tint = VnInk)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(target.name, color = VnInkDark, fontWeight = FontWeight.Bold)
                Text("${target.experience.ifBlank { "Entrenamiento" }} · 100% completado", color = VnMuted, fontSize = 12.sp)
            }
        }
    }
}

/** A route of an experience: its figures and the best progress reached on it, if any. */
@Composable
fun TargetCard(target: TrainingTarget, progress: TrainingProgress?, onClick: () -> Unit) {
    Card(
        onClick = onClick,
        shape = SportCardShape,
        colors = CardDefaults.cardColors(containerColor = Color.White),
        border = BorderStroke(1.dp, VnLine),
    ) {
        Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(target.name, color = VnInkDark, fontSize = 17.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                Surface(shape = RoundedCornerShape(10.dp), color = VnBackground) {
                    Text(
                        target.difficulty.label,
                        modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
                        color = VnInkDark, fontSize = 12.sp, fontWeight = FontWeight.Bold,
                    )
                }
            }
            Figures(
                "DISTANCIA" to distance(target.distanceKm * 1_000),
                "ALTURA GANADA" to "+${meters(target.elevationGainM)}",
                "TIEMPO" to "${target.targetMinutes} min",
            )
            if (progress == null) Text("Aún sin intentos", color = VnMuted, fontSize = 12.sp)
            else {
                LinearProgressIndicator(
                    progress = { progress.scoreFraction.toFloat().coerceIn(0f, 1f) },
                    modifier = Modifier.fillMaxWidth(),
                    color = VnInk,
                    trackColor = VnLine,
                )
                Text("Mejor avance: ${progress.scorePercent}%", color = VnMuted, fontSize = 12.sp)
            }
        }
    }
}

/** An experience on the navy hero, with its levels, like the mode cards. */
@Composable
fun ExperienceCard(experience: String, levels: List<String>, onClick: () -> Unit) {
    Card(onClick = onClick, shape = SportCardShape) {
        SportHero {
            Text(experience, color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Black, lineHeight = 28.sp)
            Text(levels.joinToString(" · "), color = Color.White.copy(alpha = .88f), fontSize = 14.sp, lineHeight = 20.sp)
            HorizontalDivider(color = Color.White.copy(alpha = .15f))
            Text("VER TRAMOS →", color = VnAccent, fontSize = 12.sp, fontWeight = FontWeight.Bold, letterSpacing = .8.sp)
        }
    }
}

@Composable
fun EmptyCard(title: String, text: String) {
    WhiteCard {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(title, color = VnInkDark, fontWeight = FontWeight.Bold)
            Text(text, color = VnMuted, fontSize = 13.sp, lineHeight = 18.sp)
        }
    }
}

@Composable
fun Header(eyebrow: String, title: String) {
    SportPageHeading(title, eyebrow)
}

@Composable
fun OfflineBanner() {
    Surface(shape = SportControlShape, color = Color(0xFFFFF1C7), content = offlineBannerContent)
}

/** How far a record has gone towards VN Admin. */
@Composable
fun SyncBadge(status: SyncStatus) {
    val (label, color) = when (status) {
        SyncStatus.LOCAL -> "En el teléfono" to VnMuted
        SyncStatus.PENDING -> "Pendiente" to VnMuted
        SyncStatus.SYNCING -> "Sincronizando" to VnInk
        SyncStatus.SYNCED -> "Sincronizada" to VnInkDark
        SyncStatus.ERROR -> "Error al sincronizar" to VnDanger
    }
    Surface(shape = RoundedCornerShape(10.dp), color = VnBackground) {
        Text(label, modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp), color = color, fontSize = 10.sp, fontWeight = FontWeight.Bold)
    }
}

// The pieces of the lists above: item keys, content types and contents, and a click action.

/**
 * Maps a list index to the key of that item; index must be in range.
 */
private class HomeKey<T>(private val key: (T)->Any, private val items: List<T>): (Int)->Any { override fun invoke(index: Int) = key(items[index]) }

/**
 * Content type selector that always returns null, putting every item in one content type.
 */
private object HomeNullContentType : (Any) -> Nothing? { override fun invoke(item: Any) = null }

/**
 * Maps a list index to that item's content type; index must be in range.
 */
private class HomeContentType<T>(private val contentType: (T)->Any?, private val items: List<T>): (Int)->Any? { override fun invoke(index: Int) = contentType(items[index]) }

/**
 * A blank experience name is passed on as "Entrenamiento", so the callback never receives a blank
 * string.
 */
private class HomeItemContent(private val items: List<TrainingTarget>, private val onSelectExperience: (String)->Unit) { @Composable fun invoke(scope: LazyItemScope, index: Int) { val target=items[index]; AchievementCard(target) { onSelectExperience(target.experience.ifBlank { "Entrenamiento" }) } } }

/**
 * Maps a list index to the key of that item; index must be in range.
 */
private class ExperienceKey<T>(private val key: (T)->Any, private val items: List<T>): (Int)->Any { override fun invoke(index: Int) = key(items[index]) }

/**
 * Content type selector that always returns null, putting every item in one content type.
 */
private object ExperienceNullContentType : (Any) -> Nothing? { override fun invoke(item: Any) = null }

/**
 * Maps a list index to that item's content type; index must be in range.
 */
private class ExperienceContentType<T>(private val contentType: (T)->Any?, private val items: List<T>): (Int)->Any? { override fun invoke(index: Int) = contentType(items[index]) }

/**
 * Best progress is computed only from ROUTE-mode sessions, so other modes never count. The history
 * is filtered again for every composed item.
 */
private class TargetItemContent(private val items: List<TrainingTarget>, private val history: List<TrainingSession>, private val onSelect: (TrainingTarget)->Unit) { @Composable fun invoke(scope: LazyItemScope, index: Int) { val target=items[index]; TargetCard(target, target.bestProgress(history.filter { it.mode==TrainingMode.ROUTE }),{ onSelect(target) }) } }

/**
 * Throws NullPointerException when invoked if experience is null.
 */
private class SelectExperienceAction(private val onSelectExperience: (String)->Unit, private val experience: String?): ()->Unit { override fun invoke() = onSelectExperience(experience!!) }

/**
 * Normalizes the server to end in public-api.php once, e.g. "host/" becomes "host/public-api.php".
 * Failures are captured, not thrown; sending is cleared either way, and a null exception message
 * falls back to the offline text.
 */
private suspend fun submitAccessRequest(server: String, name: MutableState<String>, whatsapp: MutableState<String>, group: MutableState<String>, sending: MutableState<Boolean>, sent: MutableState<Boolean>, result: MutableState<String>) { val base=server.trim().trimEnd('/').let{ if(it.endsWith("public-api.php")) it else "$it/public-api.php" }; val response=withContext(Dispatchers.IO){ runCatching{ TrainingApi().requestAccess(base,name.value,whatsapp.value,group.value) } }; sending.value=false; sent.value=response.isSuccess; result.value=response.exceptionOrNull()?.let { it.message ?: "No se pudo enviar la solicitud. Intenta cuando tengas Internet." } ?: "Solicitud recibida. Rutaclara revisará tu acceso y te compartirá el código por el contacto indicado." }
