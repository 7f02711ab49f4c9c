/*
 * Shared look for sport-styled screens: a navy gradient brush, two rounded shapes, a hero card and
 * a page heading. SportHero clips a full-width box to the card shape, fills it with the gradient,
 * draws faint mountain shapes on a canvas, then lays the caller's content over them in a padded
 * column.
 */
package mx.lanrilix.training.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Navy hero gradient. */
val SportGradient: Brush = Brush.linearGradient(
    listOf(VnInkDark, Color(0xFF216DA7)),
)

val SportCardShape = RoundedCornerShape(20.dp)
val SportControlShape = RoundedCornerShape(16.dp)

/** Navy gradient band with diagonal mountain layers. */
@Composable
fun SportHero(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    Box(
        modifier
            .fillMaxWidth()
            .clip(SportCardShape)
            .background(SportGradient),
    ) {
        // matchParentSize takes the size the Column gives the Box, so the canvas adds no height of
        // its own; declared first, it draws behind the content.
        Canvas(Modifier.matchParentSize()) {
            val w = size.width
            val h = size.height
            // Far ridge
            val far = Path().apply {
                // The ridge base runs from 0.48w to 1.08w, so its right corner lies past the box
                // and is cut off by the clip; for w = 300 the base spans 144 to 324 with the peak
                // at x = 234.
                moveTo(w * 0.48f, h)
                lineTo(w * 0.78f, h * 0.18f)
                lineTo(w * 1.08f, h)
                close()
            }
            drawPath(far, Color.White.copy(alpha = 0.065f))
            // Snow cap on the peak
            val snowCap = Path().apply {
                // Starts at the ridge's peak point, so the cap sits on the apex; its higher alpha
                // over the ridge makes it read slightly brighter.
                moveTo(w * 0.78f, h * 0.18f)
                lineTo(w * 0.70f, h * 0.40f)
                lineTo(w * 0.77f, h * 0.34f)
                lineTo(w * 0.83f, h * 0.38f)
                close()
            }
            drawPath(snowCap, Color.White.copy(alpha = 0.09f))
        }
        Column(
            Modifier.fillMaxWidth().padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            content = content,
        )
    }
}

/** Eyebrow + title with a short accent underline. */
@Composable
fun SportPageHeading(title: String, eyebrow: String? = null) {
    Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
        // A null eyebrow adds no child, so spacedBy leaves no empty gap above the title.
        if (eyebrow != null) {
            Text(
                eyebrow.uppercase(),
                color = VnMuted,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 1.sp,
            )
        }
        Text(
            title,
            color = VnInkDark,
            fontSize = 30.sp,
            fontWeight = FontWeight.Black,
            lineHeight = 34.sp,
        )
        // The accent bar is a fixed 32dp wide, whatever the title's length.
        Box(
            Modifier
                .width(32.dp)
                .height(3.dp)
                .clip(RoundedCornerShape(2.dp))
                .background(VnAccent),
        )
    }
}
