/*
 * Lays out a back button that calls onBack and the screen title in one row, the back tap being the
 * bar's only interaction.
 */
package tech.melnorel.prime.ui.components

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/** Top bar of an opened screen: a back arrow and the screen's title. */
@Composable
fun ScreenHeader(title: String, onBack: () -> Unit) {
    // The bar sits under the status bar, since edge-to-edge screens draw behind it.
    Row(
        Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 8.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // tvFocusRing gets CircleShape, the same shape as the round IconButton; the icon's content
        // description is what accessibility services read for the button.
        IconButton(onClick = onBack, modifier = Modifier.tvFocusRing(CircleShape)) {
            Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = "Назад")
        }
        Spacer(Modifier.width(4.dp))
        // One line with an ellipsis keeps the bar's height fixed whatever the title length.
        Text(title, style = MaterialTheme.typography.titleLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
