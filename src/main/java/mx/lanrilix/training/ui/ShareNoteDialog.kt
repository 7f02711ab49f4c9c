/*
 * Shows a dialog for writing an optional note before sharing a session. Each edit runs through
 * ShareNote.normalize, and a counter shows the length against ShareNote.MAX_LENGTH. Confirming
 * passes the trimmed note to onShare, while cancelling or dismissing calls onDismiss and drops the
 * text.
 */
package mx.lanrilix.training.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import mx.lanrilix.training.core.ShareNote

@Composable
fun ShareNoteDialog(
    sessionId: String,
    onDismiss: () -> Unit,
    onShare: (String) -> Unit,
) {
    // Keyed on sessionId, so the note survives recomposition and saved-state restore but starts
    // empty again when a different session is shown.
    val note = rememberSaveable(sessionId) { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Text("Compartir sesión")
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("Cuéntalo en tu imagen para compartir. Puedes dejarlo vacío.")
                // The field holds only normalized text, so the counter counts what
                // ShareNote.length reports for the stored value, not the raw typed input.
                OutlinedTextField(
                    value = note.value,
                    onValueChange = { note.value = ShareNote.normalize(it) },
                    label = { Text("Mensaje opcional") },
                    placeholder = { Text("Ej. Día pesado, pero señal arriba.") },
                    supportingText = { Text("${ShareNote.length(note.value)}/${ShareNote.MAX_LENGTH} caracteres") },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = false,
                    maxLines = 3,
                    minLines = 2,
                )
            }
        },
        confirmButton = {
            Button(onClick = { onShare(note.value.trim()) }) {
                // Trimming happens only here, so a blank or whitespace-only note reaches onShare
                // as an empty string.
                Text("Compartir")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text("Cancelar")
            }
        },
    )
}
