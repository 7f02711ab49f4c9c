package mx.lanrilix.training.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Lays out a label, a large value and an optional percentage badge.
@Composable
private fun ResultRow(label: String, value: String, percent: String) {
    Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Weight 1f gives the text column all width the badge leaves, so the badge stays at
            // the right edge and long values wrap instead of pushing it off.
            Column(modifier = Modifier.weight(1f)) {
                Text(label, color = vnMuted, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
                Text(value, color = vnInkDark, fontSize = 24.sp, lineHeight = 28.sp,
                    fontWeight = FontWeight.ExtraBold)
            }
            // Porcentaje como pastilla.
            if (percent.isNotEmpty()) {
                // An empty percent draws no badge.
                Surface(shape = RoundedCornerShape(10.dp), color = vnBackground) {
                    Text(percent,
                        modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
                        color = vnInkDark, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
        // The divider sits below the row, 5dp away, so every result ends with a line.
        HorizontalDivider(color = vnLine)
    }
}
