package mx.lanrilix.training.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import mx.lanrilix.training.R

// Brand line text and the welcome animation screen, which draws the logo,
// its rising motion and a vector mark, then calls back when done.
@Composable
fun BrandLine(light: Boolean = false) {
    Text(
        "Summit Learning Co",
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        fontSize = 10.sp,
        color = if (light) Color.White.copy(alpha = .65f) else vnMuted,
        textAlign = TextAlign.Center,
    )
}

@Composable
fun WelcomeAnimation(onDone: () -> Unit) {
    // Progress from 0 to 1 that drives the logo offset (50 - rise * 85) dp, going from 50 dp below
    // centre to 35 dp above it.
    val rise = remember { Animatable(0f) }
    // Runs once on entering composition. onDone fires about 1100 ms in (750 ms rise plus 350 ms
    // hold). If the screen leaves composition first, the coroutine is cancelled and onDone is
    // never called.
    LaunchedEffect(Unit) {
        rise.animateTo(1f, tween(750, easing = FastOutSlowInEasing))
        delay(350)
        onDone()
    }

    Box(Modifier.fillMaxSize().background(vnInk), contentAlignment = Alignment.Center) {
        // Clipping keeps the logo, which starts low, from drawing outside this 270 dp square.
        Box(Modifier.size(270.dp).clip(RectangleShape), contentAlignment = Alignment.Center) {
            // Logo rising into place as the animation runs.
            Image(
                painter = painterResource(R.drawable.logo_square),
                contentDescription = "Summit Learning Co",
                modifier = Modifier.offset(y = (50 - rise.value * 85).dp).size(108.dp).clip(CircleShape),
            )
            // Drawn after the Image, so the ridge shapes paint over the logo's lower part as it
            // rises.
            Canvas(Modifier.fillMaxSize()) {
                val w = size.width; val h = size.height
                val dark = Path().apply {
                    moveTo(0f, h); lineTo(w * .28f, h * .60f); lineTo(w * .48f, h * .82f)
                    lineTo(w * .70f, h * .55f); lineTo(w, h); close()
                }
                drawPath(dark, vnInkDark)
                val light = Path().apply {
                    // Starts at the dark path's highest peak (.70w, .55h), so this cap sits on
                    // that summit.
                    moveTo(w * .70f, h * .55f); lineTo(w * .61f, h * .66f); lineTo(w * .69f, h * .63f)
                    lineTo(w * .76f, h * .65f); close()
                }
                drawPath(light, Color.White)
            }
        }
    }
}
