package mx.lanrilix.training.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Shows one card per training mode. onMode gets true for free mode and false for route mode.
 */
@Composable
fun ModeSelection(
    onMode: (Boolean) -> Unit
) {
    // Scroll comes before padding, so the 16dp inset scrolls with the content rather than staying
    // fixed.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start
    ) {
        SportPageHeading("¿Cómo quieres\nentrenar hoy?", "TU PRÓXIMO RETO")
        // The list order sets the card order, route first and free second. Only the Boolean
        // reaches onMode; the title is display text.
        listOf(false to "Modo Ruta", true to "Modo Libre").forEach { (freeModel, title) ->
            Card(
                onClick = { onMode(freeModel) },
                shape = sportCardShape
            ) {
                SportHero {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(14.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        TrainingModeIcon(freeModel)
                        Text(
                            title,
                            color = Color.White,
                            fontSize = 26.sp,
                            fontWeight = FontWeight.Black,
                            lineHeight = 30.sp
                        )
                    }
                    // The icon above and this text both branch on the same flag, so a third mode
                    // would need a key other than Boolean.
                    Text(
                        if (freeModel) {
                            "Entrena a tu ritmo y descubre a qué tramo te acercaste."
                        } else {
                            "Elige una experiencia y conquista sus tramos."
                        },
                        color = Color.White.copy(alpha = .88f),
                        fontSize = 14.sp,
                        lineHeight = 20.sp
                    )
                    HorizontalDivider(
                        color = Color.White.copy(alpha = .15f)
                    )
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top
                    ) {
                        // The whole card handles the click, so this label and the arrow are not
                        // separate tap targets.
                        Text(
                            "COMENZAR",
                            color = vnAccent,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold,
                            letterSpacing = .8.sp
                        )
                        Text("→", color = vnAccent, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    }
}
