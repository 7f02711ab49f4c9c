package mx.lanrilix.training.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import mx.lanrilix.training.data.TrainingApi

/**
 * Normalizes the server to end in public-api.php once, e.g. "host/" becomes "host/public-api.php".
 * Failures are captured, not thrown; sending is cleared either way, and a null exception message
 * falls back to the offline text.
 */
private suspend fun submitAccessRequest(server: String, name: MutableState<String>, whatsapp: MutableState<String>, group: MutableState<String>, sending: MutableState<Boolean>, sent: MutableState<Boolean>, result: MutableState<String>) { val base=server.trim().trimEnd('/').let{ if(it.endsWith("public-api.php")) it else "$it/public-api.php" }; val response=withContext(Dispatchers.IO){ runCatching{ TrainingApi().requestAccess(base,name.value,whatsapp.value,group.value) } }; sending.value=false; sent.value=response.isSuccess; result.value=response.exceptionOrNull()?.let { it.message ?: "No se pudo enviar la solicitud. Intenta cuando tengas Internet." } ?: "Solicitud recibida. Rutaclara revisará tu acceso y te compartirá el código por el contacto indicado." }
