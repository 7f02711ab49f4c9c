/*
 * Compose screens for choosing a training mode, starting free training, browsing and deleting past
 * sessions and viewing one saved session, plus the text formatters they share. The screens hold no
 * session data of their own: callers pass sessions, route points and track points, and navigation
 * and data changes go out through callback parameters such as onMode, onStart, onSelect, onShare
 * and onDelete. Deletion takes two steps in both history and the saved-session screen. A tap only
 * stores which session or flag is pending, a DeleteActivityDialog is composed while that state is
 * set, and the caller's onDelete runs only from the dialog's confirm button. History groups are
 * rebuilt from the passed list on every recomposition, while the filter and the expanded group
 * survive recreation through rememberSaveable.
 */
package mx.lanrilix.training.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay
import mx.lanrilix.training.R
import mx.lanrilix.training.core.GoalProgress
import mx.lanrilix.training.core.RoutePoint
import mx.lanrilix.training.core.TrackPoint
import mx.lanrilix.training.core.TrainingMode
import mx.lanrilix.training.core.TrainingProgressCalculator
import mx.lanrilix.training.core.TrainingSession
import mx.lanrilix.training.core.comparisonPercent

// Brand line text and the welcome animation screen, which draws the logo,
// its rising motion and a vector mark, then calls back when done.
@Composable
fun BrandLine(light: Boolean = false) {
    // With light true the text is white at 65% alpha, otherwise VnMuted; it is centred across the
    // full width.
    Text(
        "Summit Learning Co",
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        fontSize = 10.sp,
        color = if (light) Color.White.copy(alpha = .65f) else VnMuted,
        textAlign = TextAlign.Center,
    )
}

@Composable
fun WelcomeAnimation(onDone: () -> Unit) {
    // Progress value from 0 to 1 that drives the logo offset. Because remember keeps it across
    // recompositions, reading rise.value each frame recomposes the screen without restarting the
    // animation.
    val rise = remember { Animatable(0f) }
    // LaunchedEffect(Unit) starts once when the screen enters composition, so the sequence runs
    // once: a 750 ms eased rise, a 350 ms hold, then onDone, about 1.1 s in total. If the screen
    // leaves composition earlier, the coroutine is cancelled and onDone is not called.
    LaunchedEffect(Unit) {
        rise.animateTo(1f, tween(750, easing = FastOutSlowInEasing))
        delay(350)
        onDone()
    }

    Box(Modifier.fillMaxSize().background(VnInk), contentAlignment = Alignment.Center) {
        // The 270 dp box clips to its bounds, so neither the moving logo nor the drawn shapes
        // paint outside it. Offset example: at rise 0 the logo sits at y = 50 dp, and at rise 1 it
        // sits at 50 - 85 = -35 dp, so it travels up 85 dp.
        Box(Modifier.size(270.dp).clip(RectangleShape), contentAlignment = Alignment.Center) {
            // Logo rising into place as the animation runs.
            Image(
                painter = painterResource(R.drawable.logo_square),
                contentDescription = "Summit Learning Co",
                modifier = Modifier.offset(y = (50 - rise.value * 85).dp).size(108.dp).clip(CircleShape),
            )
            // The canvas is drawn after the Image, so it paints over the logo where they overlap.
            // All coordinates are fractions of the canvas size, so the mark scales with the box.
            Canvas(Modifier.fillMaxSize()) {
                val w = size.width; val h = size.height
                // Dark polygon running from the bottom-left corner through three inner points to
                // the bottom-right corner and closed along the bottom edge. Its highest vertex is
                // (0.70w, 0.55h).
                val dark = Path().apply {
                    moveTo(0f, h); lineTo(w * .28f, h * .60f); lineTo(w * .48f, h * .82f)
                    lineTo(w * .70f, h * .55f); lineTo(w, h); close()
                }
                drawPath(dark, VnInkDark)
                // White quadrilateral anchored at that same top vertex (0.70w, 0.55h). It is drawn
                // after the dark path so it sits on top of it.
                val light = Path().apply {
                    moveTo(w * .70f, h * .55f); lineTo(w * .61f, h * .66f); lineTo(w * .69f, h * .63f)
                    lineTo(w * .76f, h * .65f); close()
                }
                drawPath(light, Color.White)
            }
        }
    }
}

@Composable
fun ModeSelection(
    onMode: (Boolean) -> Unit
) {
    // A scrolling column keeps both mode cards reachable when the screen is too short to show them
    // at once.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start
    ) {
        SportPageHeading("¿Cómo quieres\nentrenar hoy?", "TU PRÓXIMO RETO")
        // Each pair is (freeMode, title): false is the route card and true is the free card.
        // Clicking a card passes that boolean to onMode.
        listOf(false to "Modo Ruta", true to "Modo Libre").forEach { (freeMode, title) ->
            Card(
                onClick = { onMode(freeMode) },
                shape = SportCardShape
            ) {
                SportHero {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(14.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        TrainingModeIcon(freeMode)
                        Text(
                            title,
                            color = Color.White,
                            fontSize = 26.sp,
                            fontWeight = FontWeight.Black,
                            lineHeight = 30.sp
                        )
                    }
                    // The description is chosen by the same flag that picks the icon and the
                    // title, so the three parts of a card always agree.
                    Text(
                        if (freeMode) {
                            "Entrena a tu ritmo y descubre a qué tramo te acercaste."
                        } else {
                            "Elige una experiencia y conquista sus tramos."
                        },
                        color = Color.White.copy(alpha = .88f),
                        fontSize = 14.sp,
                        lineHeight = 20.sp
                    )
                    HorizontalDivider(
                        color = Color.White.copy(alpha = .15f)
                    )
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top
                    ) {
                        // This row only labels the card; the click is handled by the enclosing
                        // Card.
                        Text(
                            "COMENZAR",
                            color = VnAccent,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold,
                            letterSpacing = .8.sp
                        )
                        Text("→", color = VnAccent, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    }
}

// The free-start screen, the distance and date label helpers, and the session history list
// with its month or experience grouping and delete confirmation.
@Composable
fun FreeStartScreen(onStart: () -> Unit, onBack: () -> Unit) {
    // The layout runs back button, hero, description surface, start button. All of their text
    // comes from the fixed lambdas in ModeScreenSlots rather than from inline lambdas.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        TextButton(
            onClick = onBack,
            content = ModeScreenSlots.backToModesButtonContent,
        )
        SportHero(content = ModeScreenSlots.freeModeHero)
        Surface(
            shape = SportCardShape,
            color = Color.White,
            border = BorderStroke(1.dp, VnLine),
            content = ModeScreenSlots.freeTrainingDescription,
        )
        // This button is the only place that calls onStart. It uses the accent container with
        // VnInkDark content.
        Button(
            onClick = onStart,
            modifier = Modifier
                .fillMaxWidth()
                .height(54.dp),
            shape = SportControlShape,
            colors = ButtonDefaults.buttonColors(containerColor = VnAccent, contentColor = VnInkDark),
            content = ModeScreenSlots.startFreeTrainingButtonContent,
        )
    }
}
/**
 * toInt truncates toward zero, so 123.9 becomes "123 m" and -0.5 becomes "0 m". null shows "Sin
 * lectura".
 */
fun meters(value: Double?) = value?.let { "${it.toInt()} m" } ?: "Sin lectura"

/**
 * Uses the same truncation and null text as meters, with the above-sea-level suffix added.
 */
fun elevationLabel(value: Double?) = value?.let { "${it.toInt()} m s. n. m." } ?: "Sin lectura"

/**
 * The input is in meters and is shown in kilometres with two decimals. Locale.US fixes the decimal
 * point whatever the device locale, so 1500.0 gives "1.50 km".
 */
fun distance(value: Double): String = String.format(Locale.US, "%.2f km", value / 1000.0)

/**
 * A new SimpleDateFormat is built on each call, so no formatter instance is shared between
 * callers. Epoch milliseconds are shown in the default time zone with Spanish (Mexico) month
 * abbreviations, the day without a leading zero, and 24-hour time.
 */
fun dateLabel(time: Long): String =
    SimpleDateFormat("d MMM yyyy \u00b7 HH:mm", Locale("es", "MX")).format(Date(time))

@Composable
fun SessionHistory(
    history: List<TrainingSession>,
    onSelect: (TrainingSession) -> Unit,
    onDelete: (TrainingSession) -> Unit,
    onShare: (TrainingSession) -> Unit,
) {
    // Despite its name, true selects the Libre filter: it shows FREE sessions grouped by month.
    // false shows every other mode grouped by experience. rememberSaveable keeps the choice across
    // recreation.
    val groupByMonth = rememberSaveable { mutableStateOf(false) }
    // Holds the name of the open group, or "" for none. Real group keys are never empty: they are
    // either a month-and-year text or, for blank experiences, "Experiencia anterior". So "" cannot
    // collide with an actual group.
    val expandedGroup = rememberSaveable { mutableStateOf("") }
    // Plain remember, so a pending confirmation is dropped on recreation and the dialog does not
    // reappear.
    val pendingDelete = remember { mutableStateOf<TrainingSession?>(null) }
    // Confirming clears pendingDelete before calling onDelete, so the dialog goes away on the next
    // recomposition even if the caller leaves the history list unchanged.
    pendingDelete.value?.let { session ->
        DeleteActivityDialog(onDismiss = { pendingDelete.value = null }, onDelete = {
            pendingDelete.value = null
            onDelete(session)
        })
    }
    // Keeps the sessions whose FREE-ness matches the filter. Every mode other than FREE falls into
    // the Jornadas view.
    val filtered = history.filter { session ->
        (session.mode == TrainingMode.FREE) == groupByMonth.value
    }
    // linkedMapOf keeps insertion order. Groups therefore appear in the order their first session
    // occurs in history, and the sessions inside each group keep history order.
    val groups = linkedMapOf<String, MutableList<TrainingSession>>()
    filtered.forEach { session ->
        val key = if (groupByMonth.value) {
            // Full Spanish month name plus year in the default time zone. All sessions from the
            // same calendar month share one key.
            SimpleDateFormat("MMMM yyyy", Locale("es", "MX")).format(Date(session.startedAt))
        } else {
            // Blank and whitespace-only experience names all share this single fallback group.
            session.experience.ifBlank { "Experiencia anterior" }
        }
        groups.getOrPut(key) { mutableListOf() }.add(session)
    }
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The MutableState objects themselves are passed in, so the list builder can both read and
        // write the filter, the expansion and the pending deletion.
        sessionHistoryContent(groups, groupByMonth, expandedGroup, onSelect, onShare, pendingDelete)
    }
}

/**
 * Historial agrupado: filtro jornadas/libre y, por grupo, una fila con su nombre, cantidad de
 * sesiones y flecha; al tocarla despliega sus actividades, cada una abrible, compartible y
 * eliminable. Un grupo desplegado vacío ("") significa que ninguno está abierto.
 */
private fun LazyListScope.sessionHistoryContent(
    groups: Map<String, List<TrainingSession>>,
    showFree: MutableState<Boolean>,
    expandedGroup: MutableState<String>,
    onSelect: (TrainingSession) -> Unit,
    onShare: (TrainingSession) -> Unit,
    pendingDelete: MutableState<TrainingSession?>,
) {
    // The heading and the filter chips are always the first two items, even when there are no
    // groups.
    item { Text("Historial", color = Color.White, fontWeight = FontWeight.Bold) }
    item {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Each filter chip also collapses any open group by resetting expandedGroup to "".
            FilterChip(
                selected = !showFree.value,
                onClick = {
                    showFree.value = false
                    expandedGroup.value = ""
                },
                label = { Text("Jornadas") },
            )
            FilterChip(
                selected = showFree.value,
                onClick = {
                    showFree.value = true
                    expandedGroup.value = ""
                },
                label = { Text("Libre") },
            )
        }
    }
    // Empty-state item shown when the current filter leaves no sessions; the chips above it stay
    // usable.
    if (groups.isEmpty()) {
        item { Text("Sin sesiones", color = VnMuted) }
    }
    groups.forEach { (group, sessions) ->
        item(key = "group-$group") {
            // Tapping the open group sets "" and closes it, while tapping another group switches
            // to it. At most one group is expanded at any time.
            Card(
                onClick = { expandedGroup.value = if (expandedGroup.value == group) "" else group },
                colors = CardDefaults.cardColors(containerColor = VnInkDark),
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Text(group, color = Color.White, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                    // Number of sessions in this group under the current filter.
                    Text("${sessions.size}", color = VnAccent)
                    Icon(
                        if (expandedGroup.value == group) Icons.Default.KeyboardArrowUp else Icons.Default.KeyboardArrowDown,
                        contentDescription = if (expandedGroup.value == group) "Contraer" else "Expandir",
                        modifier = Modifier.size(24.dp),
                        tint = VnAccent,
                    )
                }
            }
        }
        // Only one group can equal expandedGroup, so session keys need to be unique only within that
        // group and must differ from the "group-" keys. A repeated key makes the lazy list throw.
        if (expandedGroup.value == group) {
            // A fresh SessionItemContent is built for the expanded group each time the list
            // content is rebuilt. It only captures the list and the callbacks.
            val content = SessionItemContent(sessions, onSelect, onShare, pendingDelete)
            // with(content) brings the member extension invoke into scope, with the item's
            // LazyItemScope as its receiver.
            items(count = sessions.size, key = { sessions[it].id }) { with(content) { invoke(it) } }
        }
    }
}

/**
 * Renders one history row per index. Its invoke is a member extension on LazyItemScope, so it can
 * only be called inside a lazy item with this object in scope, as sessionHistoryContent does
 * through with(content).
 */
internal class SessionItemContent(
  private val items: List<TrainingSession>,
  private val onSelect: (TrainingSession) -> Unit,
  private val onShare: (TrainingSession) -> Unit,
  private val deleting: MutableState<TrainingSession?>,
) {
  @Composable
  fun LazyItemScope.invoke(index: Int) {
    // index comes from items(count = sessions.size), and the same list backs both the count and
    // this lookup, so it stays within bounds.
    val session = items[index]
    HistoryActivityCard(
      session = session,
      onSelect = { onSelect(session) },
      onShare = { onShare(session) },
      onDelete = { deleting.value = session },
    )
  }
}

/**
 * Una actividad del historial: al tocarla se selecciona; también se puede compartir o eliminar.
 * Las sesiones libres muestran su porcentaje de comparación cuando lo hay.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun HistoryActivityCard(
    session: TrainingSession,
    onSelect: () -> Unit,
    onShare: () -> Unit,
    onDelete: () -> Unit,
) {
    // comparisonPercent is computed for every session but displayed only for FREE sessions that
    // have a non-null value.
    val isFree = session.mode == TrainingMode.FREE
    val comparison = session.comparisonPercent()
    Card(
        onClick = onSelect,
        shape = SportCardShape,
        colors = CardDefaults.cardColors(containerColor = Color.White),
        border = BorderStroke(1.dp, VnLine),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Column(Modifier.weight(1f)) {
                Text(
                    if (isFree) "Entrenamiento libre" else "Jornada",
                    color = VnInk,
                    fontWeight = FontWeight.Bold,
                )
                if (isFree && comparison != null) {
                    // Non-negative values get an explicit plus sign: 12 shows "+12%" and 0 shows
                    // "+0%". -5 shows "-5%", because the minus sign is already part of the number.
                    Text("${if (comparison >= 0) "+$comparison" else "$comparison"}%", color = VnMuted)
                }
            }
            // The share and delete icons have their own click handlers, separate from the card's
            // onSelect.
            Icon(Icons.Default.Share, contentDescription = "Compartir", tint = VnAccent,
                modifier = Modifier.combinedClickable(onClick = onShare))
            Icon(Icons.Default.Delete, contentDescription = "Eliminar", tint = VnMuted,
                modifier = Modifier.combinedClickable(onClick = onDelete))
        }
    }
}

// History entry card: title and date, comparison result with sync state, metrics and actions.
@Composable
private fun HistoryActivityCard(
    session: TrainingSession,
    freeTraining: Boolean,
    selectedForCompare: Boolean,
    similarityPercent: Int?,
    onDetails: () -> Unit,
    onPublish: () -> Unit
) {
    // Overload with a different parameter set. Being selected for comparison switches the
    // container to VnAccent and the border to a 2 dp accent stroke; otherwise the border is 1 dp
    // VnLine.
    Card(
        modifier = Modifier
            .fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = if (selectedForCompare) VnAccent else Color.White),
        border = BorderStroke(if (selectedForCompare) 2.dp else 1.dp, if (selectedForCompare) VnAccent else VnLine)
    ) {
        Column(Modifier.fillMaxWidth().padding(17.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // Free sessions get a fixed title and other sessions show their targetName, cut to
                // two lines with an ellipsis, with the formatted start date beneath.
                Column(Modifier.weight(1f)) { Text(if (freeTraining) "Entrenamiento libre" else session.targetName, color = VnInkDark, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis); Text(dateLabel(session.startedAt), color = VnMuted, fontSize = 11.sp) }
                // The header percentage comes from the similarityPercent parameter, and null shows
                // "Sin comparación". The sync badge sits under it.
                Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(4.dp)) { Text(if (similarityPercent == null) "Sin comparación" else "$similarityPercent% del objetivo", color = VnInkDark, fontSize = 14.sp, fontWeight = FontWeight.Black); SyncBadge(session.syncStatus) }
            }
            // For free sessions whose own similarityPercent is set, targetName is added as a muted
            // line under the header.
            if (freeTraining && session.similarityPercent != null) Text(session.targetName, color = VnMuted, fontSize = 11.sp, maxLines = 2, modifier = Modifier.padding(top = 6.dp))
            HorizontalDivider(Modifier.padding(vertical = 13.dp), color = VnLine)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top, modifier = Modifier.fillMaxWidth()) {
                // weight(1f) on each metric gives three equal-width columns.
                HistoryMetric("DISTANCIA", distance(session.distanceM), Modifier.weight(1f))
                HistoryMetric("ALTURA GANADA", "+${meters(session.elevationGainM)}", Modifier.weight(1f))
                HistoryMetric("ELEVACIÓN MÁX.", meters(session.maxElevationM), Modifier.weight(1f))
            }
            Row(Modifier.fillMaxWidth().padding(top = 5.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                // Whole minutes by integer division, so 125,000 ms shows "2 min".
                Text("${session.activeElapsedMs / 60_000} min", color = VnMuted, fontSize = 11.sp, modifier = Modifier.weight(1f))
                TextButton(onClick = onDetails, contentPadding = PaddingValues(horizontal = 8.dp)) { Text("Detalle") }
                TextButton(onClick = onPublish, contentPadding = PaddingValues(horizontal = 8.dp)) { Text("Compartir") }
            }
        }
    }
}

/**
 * Small bold label above a large value. The caller's modifier carries the weight that sizes the
 * column.
 */
@Composable
private fun HistoryMetric(label: String, value: String, modifier: Modifier) {
    Column(modifier = modifier) {
        Text(
            label,
            color = VnMuted,
            fontSize = 9.sp,
            fontWeight = FontWeight.Bold,
            lineHeight = 12.sp
        )
        Text(
            value,
            color = VnInkDark,
            fontSize = 15.sp,
            fontWeight = FontWeight.ExtraBold,
            lineHeight = 19.sp
        )
    }
}

/**
 * Stateless confirmation dialog: the caller decides when it is shown. Dismissing outside the
 * dialog and pressing cancel both call onDismiss; only the confirm button calls onDelete. All
 * texts come from string resources.
 */
@Composable
fun DeleteActivityDialog(onDismiss: () -> Unit, onDelete: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDelete) {
                Text(stringResource(R.string.delete))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) }
        },
        title = { Text(stringResource(R.string.delete_activity)) },
        text = { Text(stringResource(R.string.this_action_cannot_be_undone)) }
    )
}

@Composable
fun ResultMetrics(session: TrainingSession) {
    // Per-goal progress for distance and ascent. Its fractions feed the percentage badges below.
    val progress = TrainingProgressCalculator.calculate(session)
    // Route sessions always compare; other modes need a similarity value
    val hasComparison = session.mode == TrainingMode.ROUTE || session.similarityPercent != null

    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Only FREE sessions get the headline and the explanation line; other modes show just the
        // metric rows.
        if (session.mode == TrainingMode.FREE) {
            // A null percent shows "Sin tramo comparable" instead of a number.
            val percent = session.comparisonPercent()
            Text(
                text = percent?.let { "$it% del objetivo alcanzado" }
                    ?: "Sin tramo comparable",
                color = VnInkDark,
                fontSize = 24.sp,
                fontWeight = FontWeight.Black,
                lineHeight = 28.sp
            )
            // For FREE sessions hasComparison reduces to similarityPercent != null, checked
            // separately from the percent above.
            Text(
                text = if (hasComparison) {
                    "Tu entrenamiento se acercó más a ${session.targetName}"
                } else {
                    "Necesitamos distancia registrada y tramos descargados para comparar."
                },
                color = VnMuted
            )
        }

        ResultRow(
            "Distancia",
            distance(session.distanceM),
            goalPercent(hasComparison, progress.distance)
        )
        ResultRow(
            "Altura ganada",
            meters(session.elevationGainM),
            goalPercent(hasComparison, progress.ascent)
        )
        // Rows given "" never show a badge, because ResultRow skips an empty percent.
        ResultRow("Elevación máxima", elevationLabel(session.maxElevationM), "")
        ResultRow("Altura perdida", meters(session.elevationLossM), "")
        Text(
            text = "El porcentaje combina distancia y altura ganada. Los demás datos son informativos.",
            color = VnMuted,
            fontSize = 11.sp
        )
    }
}

/**
 * Returns "" when there is nothing to compare or the goal is not required. Otherwise fraction
 * times 100 is truncated: 0.876 gives "87%". There is no cap, so 1.25 gives "125%".
 */
private fun goalPercent(hasComparison: Boolean, progress: GoalProgress): String =
    if (!hasComparison || !progress.required) "" else "${(progress.fraction * 100.0).toInt()}%"

// Lays out a label, a large value and an optional percentage badge.
@Composable
private fun ResultRow(label: String, value: String, percent: String) {
    // Every row ends with a divider, so stacked rows read as a list.
    Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text(label, color = VnMuted, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
                Text(value, color = VnInkDark, fontSize = 24.sp, lineHeight = 28.sp,
                    fontWeight = FontWeight.ExtraBold)
            }
            // Porcentaje como pastilla.
            if (percent.isNotEmpty()) {
                // The badge is composed only when percent is not empty.
                Surface(shape = RoundedCornerShape(10.dp), color = VnBackground) {
                    Text(percent,
                        modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
                        color = VnInkDark, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
        HorizontalDivider(color = VnLine)
    }
}

/**
 * The SESSION screen: the route with the recorded track, the results, the height profile, share
 * and delete. onDelete only runs after the user confirms in the dialog; the delete button itself
 * only opens it.
 */
@Composable
fun SavedSessionScreen(
    session: TrainingSession,
    route: List<RoutePoint>,
    track: List<TrackPoint>,
    onBack: () -> Unit,
    onShare: () -> Unit,
    onDelete: () -> Unit,
) {
    // Keyed by session.id, so opening a different session starts with the profile hidden, while
    // the same session keeps its choice across recreation.
    var showProfile by rememberSaveable(session.id) { mutableStateOf(false) }
    // The start/finish labels and the delete confirmation use plain remember, so both reset to
    // false on recreation.
    var showHiddenLabels by remember { mutableStateOf(false) }
    var showDeleteConfirmation by remember { mutableStateOf(false) }
    if (showDeleteConfirmation) {
        // dismiss only writes local state, so it can be remembered without keys.
        val dismiss = remember { { showDeleteConfirmation = false } }
        // Keyed on onDelete, so the lambda is rebuilt when the caller passes a new callback. It
        // calls onDelete first, then hides the dialog.
        val delete = remember(onDelete) { { onDelete(); showDeleteConfirmation = false } }
        DeleteActivityDialog(dismiss, delete)
    }
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            TextButton(onClick = onBack) { Text("Volver", color = VnInkDark) }
        }
        item {
            SportPageHeading(
                if (session.mode == TrainingMode.FREE) "Entrenamiento libre"
                else session.targetName,
            )
            Text(
                dateLabel(session.startedAt),
                modifier = Modifier.padding(top = 8.dp),
                color = VnMuted,
                fontSize = 12.sp,
            )
        }
        item {
            // A lazy list gives its items unbounded height, so the fixed 230.dp is what gives the
            // map a finite area to draw in.
            Card(
                Modifier
                    .fillMaxWidth()
                    .height(230.dp),
                shape = RoundedCornerShape(22.dp),
                colors = CardDefaults.cardColors(containerColor = Color.White)
            ) {
                // Markers and the full track are fixed on; only the start/finish labels follow the
                // toggle button below.
                RouteMap(
                    route = route,
                    trackerRoute = track,
                    showMarkers = true,
                    showFullTrack = true,
                    showStartFinishLabels = showHiddenLabels,
                    modifier = Modifier
                )
            }
        }
        item {
            // Flips showHiddenLabels, which recomposes the map item with its labels shown or
            // hidden.
            OutlinedButton(
                onClick = { showHiddenLabels = !showHiddenLabels },
                shape = RoundedCornerShape(16.dp),
                modifier = Modifier.fillMaxWidth()
            ) {
                Text(
                    if (showHiddenLabels) "Ocultar inicio y fin" else "Ver inicio y fin",
                    fontWeight = FontWeight.Bold
                )
            }
        }
        item {
            Card(
                shape = SportCardShape,
                colors = CardDefaults.cardColors(containerColor = Color.White),
                border = BorderStroke(1.dp, VnLine),
            ) { Column(Modifier.padding(16.dp)) { ResultMetrics(session) } }
        }
        item {
            // Minutes by integer division, then the remaining seconds: 125,000 ms gives "2 min 5
            // s".
            Text(
                "Tiempo activo: ${session.activeElapsedMs / 60_000} min ${(session.activeElapsedMs / 1000) % 60} s",
                color = VnMuted,
            )
        }
        item {
            OutlinedButton(
                onClick = { showProfile = !showProfile },
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 50.dp),
                shape = SportControlShape,
                colors = ButtonDefaults.outlinedButtonColors(contentColor = VnInkDark),
            ) {
                Text(
                    if (showProfile) "Ocultar perfil de altura"
                    else "Ver perfil de altura",
                )
            }
        }
        // The profile is its own lazy item, added only while it is open, so it is not composed
        // while hidden.
        if (showProfile) {
            item { ComparisonProfile(route, track) }
        }
        item {
            // Sharing is left entirely to the caller's onShare.
            Button(
                onClick = onShare,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(52.dp),
                shape = SportControlShape,
            ) {
                Icon(Icons.Default.Share, contentDescription = null)
                Spacer(Modifier.width(8.dp))
                Text("Compartir GPX")
            }
        }
        item {
            // Only raises the confirmation flag; onDelete runs from the dialog.
            TextButton(
                onClick = { showDeleteConfirmation = true },
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text("Eliminar salida", color = VnDanger)
            }
        }
    }
}

// Shared composable content used by the training mode screens. Its own name, since the Compose
// compiler names the singletons it makes for this file ComposableSingletons$ModeScreensKt.
internal object ModeScreenSlots {

	/**
	 * Each slot is a property initialised once with the object, so every use receives the same
	 * lambda instance.
	 */
	internal val historyHeadingItem: @Composable LazyItemScope.() -> Unit = {
		SportPageHeading("Historial")
	}

	internal val compactShareButtonContent: @Composable RowScope.() -> Unit = {
		Text("Compartir", fontSize = 12.sp)
	}

	internal val compactDeleteButtonContent: @Composable RowScope.() -> Unit = {
		Text("Eliminar", color = VnDanger, fontSize = 12.sp)
	}

	internal val deleteActivityTitle: @Composable () -> Unit = {
		Text("¿Eliminar actividad?")
	}

	internal val deleteActivityMessage: @Composable () -> Unit = {
		Text("Se eliminará del historial de este teléfono. Si ya se sincronizó, la copia de VN Admin se conserva. Esta acción no se puede deshacer.")
	}

	internal val deleteButtonContent: @Composable RowScope.() -> Unit = {
		Text("Eliminar", color = VnDanger)
	}

	internal val cancelButtonContent: @Composable RowScope.() -> Unit = {
		Text("Cancelar")
	}

	internal val backToHistoryButtonContent: @Composable RowScope.() -> Unit = {
		Text("‹ Historial")
	}

	internal val shareResultButtonContent: @Composable RowScope.() -> Unit = {
		Text("Compartir resultado")
	}

	internal val deleteActivityButtonContent: @Composable RowScope.() -> Unit = {
		Text("Eliminar actividad", color = VnDanger)
	}

	internal val startFreeTrainingButtonContent: @Composable RowScope.() -> Unit = {
		Text("Iniciar entrenamiento libre")
	}

	internal val freeTrainingDescription: @Composable () -> Unit = {
		Text(
			"Realiza tu entrenamiento, registraremos tu actividad y al terminar puedes descubrir a qué tramo de los Himalayas te acercaste más.",
			modifier = Modifier.padding(18.dp),
			color = VnMuted,
			fontSize = 15.sp,
			lineHeight = 23.sp
		)
	}

	internal val routeModeTitle: @Composable () -> Unit = {
		Text("Modo Ruta")
	}

	internal val freeModeTitle: @Composable () -> Unit = {
		Text("Modo Libre")
	}

	internal val emptyHistoryItem: @Composable LazyItemScope.() -> Unit = {
		Text("Tus actividades aparecerán aquí.", color = VnMuted)
	}

	/**
	 * Has a ColumnScope receiver because FreeStartScreen passes it as SportHero's content. It
	 * shows the free-mode icon, the title and the accent tagline.
	 */
	internal val freeModeHero: @Composable ColumnScope.() -> Unit = {
		TrainingModeIcon(true)
		Text(
			"Modo Libre",
			color = Color.White,
			fontSize = 30.sp,
			fontWeight = FontWeight.Black,
			lineHeight = 34.sp
		)
		Text("Tu recorrido, tu ritmo.", color = VnAccent, fontSize = 18.sp, fontWeight = FontWeight.Bold)
	}

	/**
	 * Has a RowScope receiver because a TextButton's content slot is a row.
	 */
	internal val backToModesButtonContent: @Composable RowScope.() -> Unit = {
		Text("‹ Modos de entrenamiento")
	}
}
