/*
 * Draws the logo as a row: a square mark image followed by a two-word wordmark. The mark size and
 * the font size are parameters, and the gap and the second word's size are derived from them.
 * Callers can therefore resize the whole logo consistently by changing only those two values.
 */
package tech.melnorel.prime.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import tech.melnorel.prime.R
import tech.melnorel.prime.ui.theme.SteelDim

// ── Prime logo: mark + MELNOREL Prime wordmark ─────────────────

@Composable
fun PrimeLogo(modifier: Modifier = Modifier, markSize: Dp = 30.dp, fontSize: TextUnit = 20.sp) {
    Row(modifier = modifier, verticalAlignment = Alignment.CenterVertically) {
        Image(
            painter = painterResource(R.drawable.ic_prime_mark),
            contentDescription = "MELNOREL Prime",
            modifier = Modifier.size(markSize),
        )
        // The gap scales with the mark, so at the default 30 dp it is 9.6 dp.
        Spacer(Modifier.width(markSize * 0.32f))
        // Bottom alignment lines up the smaller second word with the lower edge of the first word
        // instead of centring it.
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Bottom) {
            Text(
                text = "MELNOREL",
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = fontSize,
                fontWeight = FontWeight.Bold,
                letterSpacing = 1.4.sp,
            )
            // The second word is 88% of fontSize, which is 17.6 sp at the default 20 sp. It also
            // uses a dimmer color than the first word.
            Text("Prime", color = SteelDim, fontSize = fontSize * 0.88f, fontWeight = FontWeight.Normal)
        }
    }
}
