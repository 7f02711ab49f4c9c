/*
 * Holds the app's fixed composable slot contents (Spanish labels, icons, empty-state cards and
 * small rows) as top-level lambda values that screens pass into slots or add as lazy list items.
 * Each value is created once, when the file's top-level properties are initialised, so every call
 * site receives the same lambda instance instead of building a new one during composition. Each
 * lambda's receiver type matches the slot it is meant for: RowScope for button content,
 * ColumnScope for Card content and LazyItemScope for lazy list items. Changing a receiver
 * therefore breaks every call site that passes that value.
 */
package mx.lanrilix.training.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import mx.lanrilix.training.R

/**
 * Plain text with no styling of its own, so it takes the text style of whatever slot hosts it.
 */
internal val appTitleText: @Composable () -> Unit = { Text("VN Training") }

/**
 * The RowScope receiver lets this be passed straight as button content. The label is literal
 * Spanish text, not a string resource.
 */
internal val understoodButtonContent: @Composable (RowScope.() -> Unit) = { Text("Entendido") }

internal val retryButtonContent: @Composable (RowScope.() -> Unit) = { Text("Reintentar") }

internal val backToMasterButtonContent: @Composable (RowScope.() -> Unit) = { Text("Volver a Master") }

/**
 * statusBarsPadding offsets the box by the status bar inset, so BrandLine is drawn below the
 * status bar, pinned to the top-start corner.
 */
internal val statusBarBrandLine: @Composable (() -> Unit) = { Box(modifier = Modifier.statusBarsPadding(), contentAlignment = Alignment.TopStart) { BrandLine() } }

internal val accessCodeLabel: @Composable (() -> Unit) = { Text("Código de acceso") }

internal val accessCodePlaceholder: @Composable (() -> Unit) = { Text("VN-12345-AA") }

internal val adminServerLabel: @Composable (() -> Unit) = { Text("Servidor VN Admin") }

internal val requestAccessButtonContent: @Composable (RowScope.() -> Unit) = { Text("No tengo código · Solicitar acceso") }

internal val requestAccessTitle: @Composable (() -> Unit) = { Text("Solicitar acceso a Training") }

internal val nameLabel: @Composable (() -> Unit) = { Text("Nombre") }

internal val whatsAppLabel: @Composable (() -> Unit) = { Text("WhatsApp") }

internal val expeditionLabel: @Composable (() -> Unit) = { Text("Expedición o grupo (opcional)") }

internal val doneButtonContent: @Composable (RowScope.() -> Unit) = { Text("Listo") }

/**
 * Same text as cancelButtonContent but a separate instance, so either label can change without
 * affecting the other.
 */
internal val cancelRequestButtonContent: @Composable (RowScope.() -> Unit) = { Text("Cancelar") }

/**
 * Unlike the tab icons, this icon carries a content description because it stands alone without a
 * text label.
 */
internal val refreshIcon: @Composable (() -> Unit) = { Icon(Icons.Default.Refresh, "Actualizar", tint = VnInk) }

internal val offlineBannerItem: @Composable (LazyItemScope.() -> Unit) = { OfflineBanner() }

/**
 * The receiver is ColumnScope because completedSegmentsHintItem hands this to Card as its content.
 * The Row spans the card width with 16 dp padding on every side.
 */
internal val completedSegmentsHintRow: @Composable (ColumnScope.() -> Unit) = {
    Row(modifier = Modifier.fillMaxWidth().padding(16.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        // The icon uses VnLine, the same colour as the card border, so the hint reads as a muted
        // placeholder rather than a real completed segment.
        Icon(Icons.Default.CheckCircle, null, modifier = Modifier.size(28.dp), tint = VnLine)
        Spacer(Modifier.width(width = 12.dp))
        // VnMuted at 13 sp with an 18 sp line height keeps the hint visually quieter than regular
        // text.
        Text("Aquí podrás ver los tramos que hayas completado al 100%.", color = VnMuted, fontSize = 13.sp, lineHeight = 18.sp)
    }
}

/**
 * White fill plus a 1 dp VnLine border sets the empty hint apart from populated cards; the row
 * content is passed in as a separate singleton.
 */
internal val completedSegmentsHintItem: @Composable (LazyItemScope.() -> Unit) = { Card(shape = SportCardShape, colors = CardDefaults.cardColors(containerColor = Color.White), border = BorderStroke(1.dp, VnLine), content = completedSegmentsHintRow) }

/**
 * EmptyCard receives a heading string first and an explanatory line second. noRoutesItem follows
 * the same order.
 */
internal val noGoalsItem: @Composable (LazyItemScope.() -> Unit) = { EmptyCard("No hay objetivos publicados", "Con Internet, actualiza después de publicar una ruta en VN Admin.") }

internal val noRoutesItem: @Composable (LazyItemScope.() -> Unit) = { EmptyCard("No hay rutas disponibles", "Actualiza cuando VN Admin publique una ruta para esta experiencia.") }

/**
 * The hosting button's RowScope lays out the icon, the 8 dp spacer and the bold label from left to
 * right.
 */
internal val startTrainingButtonContent: @Composable (RowScope.() -> Unit) = {
    Icon(Icons.Default.PlayArrow, null)
    Spacer(Modifier.width(width = 8.dp))
    Text("Iniciar entrenamiento", fontWeight = FontWeight.Bold)
}

/**
 * The title and message for the finish confirmation are separate values, so the title and the body
 * text can be placed in different slots.
 */
internal val finishTrainingTitle: @Composable (() -> Unit) = { Text("¿Finalizar entrenamiento?") }

internal val finishTrainingMessage: @Composable (() -> Unit) = { Text("La actividad se guardará en el historial y se sincronizará cuando haya Internet.") }

internal val continueButtonContent: @Composable (RowScope.() -> Unit) = { Text("Continuar") }

internal val finishButtonContent: @Composable (RowScope.() -> Unit) = { Text("Finalizar") }

internal val profileHeaderItem: @Composable (LazyItemScope.() -> Unit) = { Header("CUENTA", "Perfil") }

internal val renewAccessButtonContent: @Composable (RowScope.() -> Unit) = { Text("Renovar acceso con un código") }

/**
 * The only label here coloured VnDanger, which sets logout apart from the other actions.
 */
internal val logoutButtonContent: @Composable (RowScope.() -> Unit) = { Text("Cerrar sesión", color = VnDanger) }

/**
 * Tab icons pass a null description because the matching label value (homeTabLabel and the others)
 * supplies the visible text.
 */
internal val homeTabIcon: @Composable (() -> Unit) = { Icon(Icons.Default.Home, null) }

internal val homeTabLabel: @Composable (() -> Unit) = { Text("Inicio") }

internal val historyTabIcon: @Composable (() -> Unit) = { Icon(Icons.Default.History, null) }

internal val historyTabLabel: @Composable (() -> Unit) = { Text("Historial") }

internal val profileTabIcon: @Composable (() -> Unit) = { Icon(Icons.Default.Person, null) }

internal val profileTabLabel: @Composable (() -> Unit) = { Text("Perfil") }

/**
 * A no-op slot for parameters that require a composable but should draw nothing.
 */
internal val emptyContent: @Composable (() -> Unit) = { }

internal val backIcon: @Composable (() -> Unit) = { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Volver", tint = VnInk) }

/**
 * ContentScale.Fit scales the logo to fit inside the caller's bounds, less the 10 dp padding,
 * without cropping or distorting it.
 */
internal val logoImage: @Composable (() -> Unit) = { Image(painterResource(R.drawable.logo_lanrilix), "Sampletrek", modifier = Modifier.padding(10.dp), contentScale = ContentScale.Fit) }

internal val offlineBannerContent: @Composable (() -> Unit) = {
    Row(modifier = Modifier.fillMaxWidth().padding(13.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        // The icon and the text below use the same literal colour, so the banner reads as one
        // tone.
        Icon(Icons.Default.CloudOff, null, tint = Color(0xFF855400))
        Spacer(Modifier.width(width = 9.dp))
        Text("Sin Internet · puedes seguir entrenando", color = Color(0xFF855400), fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * Passes true to BrandLine, unlike statusBarBrandLine, which relies on its default argument.
 */
internal val brandLineItem: @Composable (LazyItemScope.() -> Unit) = { BrandLine(true) }

internal val cancelButtonContent: @Composable (RowScope.() -> Unit) = { Text("Cancelar") }

/**
 * Same label as finishButtonContent but with a Stop icon and a 7 dp gap, so a wording change must
 * be made in both values.
 */
internal val stopButtonContent: @Composable (RowScope.() -> Unit) = {
    Icon(Icons.Default.Stop, null)
    Spacer(Modifier.width(width = 7.dp))
    Text("Finalizar")
}
