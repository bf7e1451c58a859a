package tech.melnorel.prime.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** A small caption over its value, for a row of figures. */
@Composable
fun StatColumn(label: String, value: String, modifier: Modifier = Modifier) {
    Column(modifier) {
        Text(label, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(value, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Medium)
    }
}

/**
 * A label and its value over a bar filled to [fraction] (0..1). An [indeterminate] meter has no
 * fill to show and runs the moving bar instead.
 */
@Composable
fun MeterRow(
    label: String,
    value: String,
    fraction: Float,
    modifier: Modifier = Modifier,
    indeterminate: Boolean = false,
    color: Color = MaterialTheme.colorScheme.primary,
) {
    Column(modifier.fillMaxWidth()) {
        Row {
            Text(label, Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
            Text(value, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        Spacer(Modifier.height(8.dp))
        val bar = Modifier.fillMaxWidth().height(6.dp).clip(CircleShape)
        val track = MaterialTheme.colorScheme.surfaceContainerHighest
        if (indeterminate) LinearProgressIndicator(bar, color = color, trackColor = track)
        else LinearProgressIndicator({ fraction.coerceIn(0f, 1f) }, bar, color = color, trackColor = track)
    }
}
