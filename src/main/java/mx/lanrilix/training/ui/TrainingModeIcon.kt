/*
 * Draws a 58dp rounded, translucent white tile holding one of two stroked glyphs, a shoe when free
 * is true and a mountain otherwise, with a matching accessibility description. The modifier chain
 * builds the tile, and the semantics and drawing lambdas are remembered with free as key, so they
 * are rebuilt only when it changes. The Canvas then draws whichever glyph the lambda chose, using
 * coordinates on a 40x40 grid scaled to the canvas.
 */
package mx.lanrilix.training.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp

@Composable
internal fun TrainingModeIcon(free: Boolean) {
    // Clip comes before background so the tint is rounded, and padding comes last so the tile
    // stays 58dp while the drawing area shrinks to 58 - 2*9 = 40dp.
    val iconModifier = Modifier
        .size(58.dp)
        .clip(RoundedCornerShape(16.dp))
        .background(Color.White.copy(alpha = 0.1f))
        .padding(9.dp)
    val semanticsConfiguration: SemanticsPropertyReceiver.() -> Unit =
        remember(free) {
            {
                contentDescription = if (free) "Tenis de entrenamiento" else "Montaña"
            }
        }
    val drawIcon: DrawScope.() -> Unit = remember(free) {
        {
            // The glyphs are laid out on a 40x40 grid and scaled to the canvas.
            val glyphScaleX = size.width / 40f
            // At density 2 the 40dp canvas is 80px, so both scale factors are 80/40 = 2.
            val glyphScaleY = size.height / 40f
            // The canvas state is saved before scaling so that the restore in finally undoes the
            // scale even if drawing throws, and the saved size is put back alongside it.
            val previousSize = drawContext.size
            drawContext.canvas.save()
            try {
                drawContext.transform.scale(glyphScaleX, glyphScaleY, Offset.Zero)
                // The width is in grid units and is scaled with the paths, so 1.9 becomes 3.8px at
                // a scale of 2.
                val stroke = Stroke(width = 1.9f, cap = StrokeCap.Round, join = StrokeJoin.Round)
                if (free) {
                    val shoe = Path().apply {
                        moveTo(3f, 22f)
                        lineTo(5f, 11f)
                        cubicTo(7f, 16f, 12f, 17f, 16f, 13f)
                        lineTo(20f, 19f)
                        cubicTo(25f, 23f, 29f, 24f, 34f, 25f)
                        cubicTo(37f, 26f, 38f, 29f, 36f, 31f)
                        lineTo(4f, 31f)
                        quadraticTo(2f, 29f, 3f, 22f)
                        close()
                    }
                    // The 12% alpha fill is drawn first so the full-colour outline drawn next
                    // stays on top.
                    drawPath(shoe, VnAccent.copy(alpha = 0.12f))
                    drawPath(shoe, VnAccent, style = stroke)
                    drawLine(VnAccent, Offset(3f, 27f), Offset(37f, 27f), 1.7f, StrokeCap.Round)
                    drawLine(VnAccent, Offset(15f, 19f), Offset(20f, 17f), 1.7f, StrokeCap.Round)
                    drawLine(VnAccent, Offset(19f, 22f), Offset(24f, 20f), 1.7f, StrokeCap.Round)
                    drawLine(VnAccent, Offset(8f, 23f), Offset(9f, 19f), 1.7f, StrokeCap.Round)
                } else {
                    val mountain = Path().apply {
                        // Peaks are at (13,14) and (26,7), with a valley vertex at (18,22) and the
                        // base along y 32.
                        moveTo(2f, 32f); lineTo(13f, 14f); lineTo(18f, 22f); lineTo(26f, 7f); lineTo(39f, 32f); close()
                    }
                    drawPath(mountain, VnAccent.copy(alpha = 0.12f))
                    drawPath(mountain, VnAccent, style = stroke)
                    val summit = Path().apply {
                        // This path is left open, so it is only stroked, never filled.
                        moveTo(21f, 17f); lineTo(25f, 20f); lineTo(28f, 16f); lineTo(32f, 19f)
                    }
                    drawPath(summit, VnAccent, style = stroke)
                    // The line starts at the valley vertex (18,22).
                    drawLine(VnAccent, Offset(18f, 22f), Offset(14f, 29f), 1.7f, StrokeCap.Round)
                }
            } finally {
                drawContext.canvas.restore()
                drawContext.size = previousSize
            }
        }
    }
    Canvas(
        modifier = iconModifier.semantics(properties = semanticsConfiguration),
        onDraw = drawIcon,
    )
}
