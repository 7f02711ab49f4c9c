package mx.lanrilix.training.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Shared composable content used by the training mode screens.
internal object `ComposableSingletons$ModeScreensKt` {

	/**
	 * Each value is built once when this object loads, so every screen that uses it gets the same
	 * lambda instance on every recomposition.
	 */
	internal val `lambda$904252147`: @Composable LazyItemScope.() -> Unit = {
		SportPageHeading("Historial")
	}

	internal val `lambda$1154270814`: @Composable RowScope.() -> Unit = {
		Text("Compartir", fontSize = 12.sp)
	}

	/**
	 * This is the compact 12 sp label, styled like "Compartir" above. The dialog's confirm button
	 * uses the default-size variant further down.
	 */
	internal val `lambda$372119829`: @Composable RowScope.() -> Unit = {
		Text("Eliminar", color = vnDanger, fontSize = 12.sp)
	}

	internal val `lambda$_2066951179`: @Composable () -> Unit = {
		Text("¿Eliminar actividad?")
	}

	/**
	 * The wording says only this phone's history entry is removed and any synced copy stays. Keep
	 * it in step with what the delete action really does.
	 */
	internal val `lambda$1586929974`: @Composable () -> Unit = {
		Text("Se eliminará del historial de este teléfono. Si ya se sincronizó, la copia de VN Admin se conserva. Esta acción no se puede deshacer.")
	}

	internal val `lambda$_625792338`: @Composable RowScope.() -> Unit = {
		Text("Eliminar", color = vnDanger)
	}

	internal val `lambda$_1907964624`: @Composable RowScope.() -> Unit = {
		Text("Cancelar")
	}

	internal val `lambda$7408396`: @Composable RowScope.() -> Unit = {
		Text("‹ Historial")
	}

	internal val `lambda$_1392704994`: @Composable RowScope.() -> Unit = {
		Text("Compartir resultado")
	}

	internal val `lambda$_1600308592`: @Composable RowScope.() -> Unit = {
		Text("Eliminar actividad", color = vnDanger)
	}

	internal val `lambda$1271643923`: @Composable RowScope.() -> Unit = {
		Text("Iniciar entrenamiento libre")
	}

	/**
	 * A 23 sp line height on 15 sp text gives about 1.5 line spacing for this paragraph.
	 */
	internal val `lambda$157099134`: @Composable () -> Unit = {
		Text(
			"Realiza tu entrenamiento, registraremos tu actividad y al terminar puedes descubrir a qué tramo de los Himalayas te acercaste más.",
			modifier = Modifier.padding(18.dp),
			color = vnMuted,
			fontSize = 15.sp,
			lineHeight = 23.sp
		)
	}

	internal val `lambda$_1530802815`: @Composable () -> Unit = {
		Text("Modo Ruta")
	}

	internal val `lambda$131400120`: @Composable () -> Unit = {
		Text("Modo Libre")
	}

	internal val `lambda$1757751630`: @Composable LazyItemScope.() -> Unit = {
		Text("Tus actividades aparecerán aquí.", color = vnMuted)
	}

	/**
	 * The column stacks these in order: the icon, then the title, then the accent tagline.
	 */
	internal val `lambda$_761706539`: @Composable ColumnScope.() -> Unit = {
		TrainingModeIcon(true)
		Text(
			"Modo Libre",
			color = Color.White,
			fontSize = 30.sp,
			fontWeight = FontWeight.Black,
			lineHeight = 34.sp
		)
		Text("Tu recorrido, tu ritmo.", color = vnAccent, fontSize = 18.sp, fontWeight = FontWeight.Bold)
	}

	internal val `lambda$_672164960`: @Composable RowScope.() -> Unit = {
		Text("‹ Modos de entrenamiento")
	}
}
