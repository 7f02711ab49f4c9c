/*
 * Defines a light Material 3 theme for the app from a small brand palette. The public color values
 * feed a private color scheme, and VnTrainingTheme wraps any composable content in MaterialTheme
 * with that scheme, custom text styles and corner shapes. Because the colors are public top-level
 * values, code can read them without going through MaterialTheme. No dark scheme is defined, so
 * the same light colors apply in every case.
 */
package mx.lanrilix.training.ui

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Brand palette shared by the scheme below; VnLine is also its surfaceContainerHighest.
 */
val VnInk = Color(0xFF3599CA)
/**
 * Reaches the scheme only through the VnSuccess alias below.
 */
val VnInkDark = Color(0xFF2849A0)
/**
 * Used as tertiary, with dark blue text set as onTertiary.
 */
val VnAccent = Color(0xFFFBE715)
/**
 * Also used for surfaceContainerLow and inverseOnSurface, so changing it shifts those roles too.
 */
val VnBackground = Color(0xFFF3F8FB)
/**
 * Serves as both onSurfaceVariant and outline.
 */
val VnMuted = Color(0xFF5E7180)
val VnLine = Color(0xFFD7E8F1)
/**
 * An alias, not a separate shade: primary, onPrimaryContainer, onSecondaryContainer, onTertiary
 * and onTertiaryContainer all follow VnInkDark.
 */
val VnSuccess = VnInkDark
/**
 * Becomes the scheme's error color.
 */
val VnDanger = Color(0xFFDE302C)

/**
 * Built once when the file loads; any role not passed to lightColorScheme keeps its Material
 * default.
 */
private val scheme =
    lightColorScheme(
        primary = VnSuccess,
        onPrimary = Color.White,
        primaryContainer = Color(0xFFDCEFF9),
        onPrimaryContainer = VnSuccess,
        inversePrimary = Color(0xFF9BD8F4),
        secondary = VnInk,
        onSecondary = Color.White,
        secondaryContainer = Color(0xFFDCEFF9),
        onSecondaryContainer = VnSuccess,
        tertiary = VnAccent,
        onTertiary = VnSuccess,
        tertiaryContainer = Color(0xFFFFF8CC),
        onTertiaryContainer = VnSuccess,
        background = VnBackground,
        onBackground = Color(0xFF17324D),
        surface = Color.White,
        onSurface = Color(0xFF17324D),
        surfaceVariant = Color(0xFFE5F1F8),
        onSurfaceVariant = VnMuted,
        surfaceTint = VnInk,
        inverseSurface = Color(0xFF17324D),
        inverseOnSurface = VnBackground,
        error = VnDanger,
        onError = Color.White,
        errorContainer = Color(0xFFFDE8E6),
        onErrorContainer = Color(0xFF791B18),
        outline = VnMuted,
        outlineVariant = VnLine,
        scrim = Color(0xFF10223C),
        surfaceBright = Color.White,
        surfaceContainer = Color(0xFFEAF3F9),
        surfaceContainerHigh = Color(0xFFE1EEF6),
        surfaceContainerHighest = VnLine,
        surfaceContainerLow = VnBackground,
        surfaceContainerLowest = Color.White,
        surfaceDim = Color(0xFFD5E6F0),
    )

/**
 * Callers must place their UI inside content to pick up these colors, text styles and shapes.
 */
@Composable
fun VnTrainingTheme(content: @Composable () -> Unit) {
    // Only the listed text styles and shape sizes are replaced; every other style, such as
    // bodySmall, keeps the Material default. These objects are rebuilt whenever this function
    // recomposes.
    MaterialTheme(
        colorScheme = scheme,
        typography = Typography(
            bodyLarge = TextStyle(fontSize = 15.sp, lineHeight = 22.sp),
            bodyMedium = TextStyle(fontSize = 13.sp, lineHeight = 19.sp),
            titleLarge = TextStyle(
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 25.sp,
            ),
            titleMedium = TextStyle(
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 21.sp,
            ),
            headlineSmall = TextStyle(
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 28.sp,
            ),
            headlineLarge = TextStyle(
                fontSize = 30.sp,
                fontWeight = FontWeight.Black,
                lineHeight = 34.sp,
            ),
            labelLarge = TextStyle(
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 18.sp,
            ),
            labelMedium = TextStyle(
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 16.sp,
            ),
        ),
        shapes = Shapes(
            extraSmall = RoundedCornerShape(8.dp),
            small = RoundedCornerShape(12.dp),
            medium = RoundedCornerShape(16.dp),
            large = RoundedCornerShape(20.dp),
            extraLarge = RoundedCornerShape(22.dp),
        ),
        content = content,
    )
}
