/*
 * Picks what a session screen shows below its content from three polled values: the tracking
 * warning each second, the system power saver flag every two seconds, and elevation readiness each
 * second. Each polling loop restarts when sessionId changes. Depending on those values and
 * preparing, it shows a start button that calls onStart, a tinted notice, or nothing, and adds a
 * power saver note when that mode is on.
 */
package mx.lanrilix.training.ui

import android.os.PowerManager
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import mx.lanrilix.training.tracking.ElevationSignal
import mx.lanrilix.training.tracking.TrackingSignal

@Composable
fun ElevationStatusNotice(sessionId: String, preparing: Boolean, onStart: () -> Unit) {
    val context = LocalContext.current
    // The loop stops only when the composable leaves composition or sessionId changes; a null
    // warning counts as nothing to show.
    val warning by produceState<String?>(initialValue = null, sessionId) {
        while (true) {
            value = TrackingSignal.warning(sessionId)
            delay(1_000L)
        }
    }
    val powerSaverOn by produceState(
        initialValue = false,
        key1 = sessionId
    ) {
        while (true) {
            value = context.getSystemService(PowerManager::class.java).isPowerSaveMode
            delay(2_000L)
        }
    }
    // Reading readiness right away seeds the state, so the first frame can show the button before
    // the first poll finishes.
    val initialElevationReady = ElevationSignal.isReadyFor(sessionId)
    val elevationReady by produceState(
        initialValue = initialElevationReady,
        key1 = sessionId
    ) {
        while (true) {
            value = ElevationSignal.isReadyFor(sessionId)
            delay(1_000L)
        }
    }

    // Preparing and ready gives the button; not ready always gives the notice; ready, not
    // preparing and with a warning gives the notice with that warning; ready, not preparing and
    // with no warning shows nothing.
    if (preparing && elevationReady) {
        Button(
            onClick = onStart,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 14.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = VnAccent,
                contentColor = VnInkDark
            )
        ) {
            Text("Iniciar sesión", fontWeight = FontWeight.Bold)
        }
    } else if (!elevationReady || (!preparing && warning != null)) {
        Surface(
            modifier = Modifier.fillMaxWidth().padding(top = 14.dp),
            shape = RoundedCornerShape(14.dp),
            color = VnAccent.copy(alpha = 0.18f)
        ) {
            // While preparing and not ready, the calibration message is shown even if a warning
            // exists.
            Text(
                text = if (!preparing && warning != null) warning!! 
                       else "Estamos calibrando tu GPS. Por favor espera.",
                modifier = Modifier.padding(14.dp),
                color = Color.White,
                fontSize = 14.sp,
                textAlign = TextAlign.Center
            )
        }
    }
    // This note is separate from the branch above, so it can appear next to the button or the
    // notice.
    if (powerSaverOn) {
        Text(
            text = "Ahorro de energía activado: puede interrumpir el GPS al bloquear la pantalla.",
            modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
            color = VnAccent,
            fontSize = 12.sp,
            textAlign = TextAlign.Center
        )
    }
}
