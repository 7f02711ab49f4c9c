/*
 * Shows the privacy notice and the app-update prompt, and builds a settings card for app version,
 * updates and history recovery. DistributionOverlay reads UiState and a private preference to
 * choose at most one dialog: the privacy notice for a signed-in user who has not yet acknowledged
 * it, otherwise the update prompt for an undismissed release. UpdateDialog reads release, busy,
 * readyCode and status from AppDistribution on each composition, so its button offers download
 * until readyCode matches the release and install afterwards. DistributionSettings reuses
 * PrivacyLink and UpdateDialog and leaves recovery and update checks to the caller's callbacks.
 */
package mx.lanrilix.training.ui

import android.app.Activity
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import mx.lanrilix.training.BuildConfig
import mx.lanrilix.training.UiState
import mx.lanrilix.training.data.AppDistribution

@Composable
fun PrivacyLink() {
    // Plain remember, not rememberSaveable, so an open dialog closes when this link leaves
    // composition or the activity is recreated.
    var open by remember { mutableStateOf(false) }
    TextButton(
        onClick = { open = true },
        content = {
            Text("Privacidad y datos", color = VnInkDark, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }
    )
    if (open) PrivacyDialog(close = { open = false })
}

@Composable
private fun PrivacyDialog(close: () -> Unit) {
    AlertDialog(
        onDismissRequest = close,
        confirmButton = {
            Button(onClick = close, shape = SportControlShape) {
                Text("Entendido")
            }
        },
        title = {
            Text("Privacidad de tus datos")
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(
                    "Usamos tu nombre, correo, foto de perfil y vínculos de inicio de sesión para administrar " +
                        "tu cuenta. Tu actividad, mapa, altitud, pulso, trayecto, conversaciones y coordenadas " +
                        "SOS se usan solo para entrenamiento, recorrido real y seguridad durante una urgencia."
                )
                Text(
                    "La ubicación se comparte únicamente con tu contacto de emergencia y solo si activas SOS. " +
                        "No vendemos, rentamos ni usamos tus datos para publicidad. Puedes solicitar acceso, " +
                        "corrección o eliminación desde tu perfil."
                )
                Text("Consulta la versión completa en sitio.example/privacidad/")
            }
        },
        shape = SportCardShape,
        containerColor = Color.White,
        titleContentColor = VnInkDark
    )
}

@Composable
fun DistributionOverlay(state: UiState) {
    val context = LocalContext.current
    // Keeps one preferences handle for this call site instead of fetching it on every
    // recomposition.
    val preferences = remember {
        context.getSharedPreferences("training_privacy", Context.MODE_PRIVATE)
    }
    // The stored flag is read only when this state is first created; after that the local state
    // alone drives the dialog, so it hides in the same frame it is acknowledged.
    var notice by remember {
        mutableStateOf(preferences.getBoolean("notice_2026_10_02", false))
    }
    // Dialogs are only shown when nothing else occupies the screen
    val clear = state.activeSession == null && !state.loading &&
        state.message == null && state.feedbackSession == null

    // `when` takes only the first matching branch, so both dialogs never show together. Example:
    // signed in, idle screen, notice unacknowledged, release pending gives the privacy dialog;
    // after acknowledging, notice is true and the next composition gives the update dialog.
    when {
        state.auth != null && clear && !notice -> {
            // Remembered per preferences instance so the same lambda is reused across
            // recompositions; notice flips at once while apply writes to disk asynchronously.
            val acknowledge = remember(preferences) {
                {
                    notice = true
                    // Must use the same key as the read above, or the notice would return on every
                    // launch.
                    preferences.edit().putBoolean("notice_2026_10_02", true).apply()
                }
            }
            PrivacyDialog(close = acknowledge)
        }
        // Unlike the first branch this needs no signed-in user. The prompt stays hidden only while
        // dismissedCode equals the current release code, so a release with a different code shows
        // it again.
        clear && AppDistribution.release != null && AppDistribution.dismissedCode != AppDistribution.release?.code -> {
            val close = remember(context) { { AppDistribution.dismiss(context) } }
            UpdateDialog(close = close)
        }
    }
}

@Composable
private fun UpdateDialog(close: () -> Unit) {
    val context = LocalContext.current
    // If the release has gone, nothing is drawn and the caller's dialog flag stays as it is.
    val release = AppDistribution.release ?: return
    AlertDialog(
        onDismissRequest = close,
        confirmButton = {
            Button(
                enabled = !AppDistribution.busy,
                onClick = {
                    if (AppDistribution.readyCode == release.code) {
                        // install takes the context as an Activity, so this dialog has to be
                        // composed inside an Activity.
                        AppDistribution.install(context as Activity)
                    } else {
                        AppDistribution.download(context)
                    }
                },
                shape = SportControlShape,
                colors = ButtonDefaults.buttonColors(containerColor = VnAccent, contentColor = VnInkDark)
            ) {
                // The label uses the same readyCode test as onClick, so the text always matches
                // the action taken.
                Text(if (AppDistribution.readyCode == release.code) "Instalar" else "Descargar actualización")
            }
        },
        dismissButton = {
            TextButton(onClick = close) { Text("Más tarde") }
        },
        title = { Text("Nueva versión ${release.version}") },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(12.dp),
                modifier = Modifier.verticalScroll(rememberScrollState())
            ) {
                if (release.notes.isNotBlank()) Text(release.notes)
                Text(
                    "Actualiza conservando tu cuenta y actividades. Android te pedirá confirmar la instalación."
                )
                AppDistribution.status?.let { Text(it) }
                // The progress bar and the disabled confirm button share the busy flag, so a
                // second download or install cannot start from here while one runs.
                if (AppDistribution.busy) {
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                }
            }
        },
        shape = SportCardShape,
        containerColor = Color.White,
        titleContentColor = VnInkDark
    )
}

@Composable
fun DistributionSettings(
    restoring: Boolean,
    recoveryStatus: String?,
    onRecover: () -> Unit,
    onCheck: () -> Unit
) {
    // Separate from the overlay's state, so opening the dialog here does not depend on the
    // overlay's conditions.
    var open by remember { mutableStateOf(false) }
    Card(
        shape = SportCardShape,
        colors = CardDefaults.cardColors(containerColor = Color.White)
    ) {
        Column(modifier = Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Aplicación y tus datos", fontWeight = FontWeight.Bold, color = VnInkDark)
            Text("VN Training ${BuildConfig.VERSION_NAME}", color = VnMuted)
            // With a release known, the card opens the dialog directly; without one it asks the
            // caller to check.
            if (AppDistribution.release != null) {
                Button(onClick = { open = true }, modifier = Modifier.fillMaxWidth(), shape = SportControlShape) {
                    Text("Actualización disponible")
                }
            } else {
                OutlinedButton(onClick = onCheck, modifier = Modifier.fillMaxWidth(), shape = SportControlShape) {
                    Text("Buscar actualización")
                }
            }
            OutlinedButton(
                onClick = onRecover,
                enabled = !restoring,
                modifier = Modifier.fillMaxWidth(),
                shape = SportControlShape
            ) {
                Text(if (restoring) "Recuperando historial…" else "Recuperar historial de mi cuenta")
            }
            Text(
                "Recupera actividades sincronizadas sin reemplazar las que tienes guardadas.",
                color = VnMuted
            )
            recoveryStatus?.let { Text(it, color = VnMuted) }
            PrivacyLink()
        }
    }
    // Rechecks release because it can become null while open. close here only resets the local
    // flag and, unlike the overlay, never calls dismiss, so "Más tarde" from settings records no
    // dismissed code.
    if (open && AppDistribution.release != null) UpdateDialog(close = { open = false })
}
