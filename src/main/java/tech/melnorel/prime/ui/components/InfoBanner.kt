package tech.melnorel.prime.ui.components

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.WarningAmber
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import tech.melnorel.prime.ui.theme.SignalAmber

/** A line of text on a tinted strip; the tint and icon follow [tone], the text stays in the body colour. */
@Composable
fun InfoBanner(text: String, tone: BannerTone = BannerTone.NEUTRAL, modifier: Modifier = Modifier) {
    val colors = MaterialTheme.colorScheme
    val (accent, icon) = when (tone) {
        BannerTone.NEUTRAL -> colors.onSurfaceVariant to Icons.Outlined.Info
        BannerTone.WARNING -> SignalAmber to Icons.Outlined.WarningAmber
        BannerTone.ERROR -> colors.error to Icons.Outlined.ErrorOutline
        BannerTone.SUCCESS -> colors.secondary to Icons.Outlined.CheckCircle
    }
    Surface(modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp), color = accent.copy(alpha = 0.12f)) {
        Row(Modifier.padding(horizontal = 14.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(icon, null, Modifier.size(18.dp), tint = accent)
            Spacer(Modifier.width(10.dp))
            Text(text, style = MaterialTheme.typography.bodySmall, color = colors.onSurface)
        }
    }
}
