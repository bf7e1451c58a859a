package tech.melnorel.prime.ui.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Draws a rounded border over the content with a bright highlight band that sweeps across it
 * from left to right, repeating. Only applies while [active]; otherwise the modifier is
 * returned untouched.
 */
@Composable
fun Modifier.animatedBorder(
    active: Boolean,
    cornerRadius: Dp = 18.dp,
): Modifier {
    // When inactive, no infinite transition is created, so nothing animates.
    if (!active) return this
    val transition = rememberInfiniteTransition(label = "animated-border")
    // Linear and restarting, so every 1600ms the band jumps from the right edge back to the far
    // left.
    val shift by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 1600, easing = LinearEasing),
            repeatMode = RepeatMode.Restart,
        ),
        label = "animated-border-shift",
    )
    val accent = MaterialTheme.colorScheme.primary
    return drawWithContent {
        drawContent()
        val strokeWidthPx = 2.dp.toPx()
        val inset = strokeWidthPx / 2f
        val w = size.width
        val h = size.height
        // With w = 200, band = 100. At shift 0, start = -100 and the band ends at 0. At shift 1,
        // start = 200.
        val band = w * 0.5f
        // Moves the band from fully left of the rect to its right edge as shift goes 0..1.
        val start = shift * (w + band) - band
        // The border is inset by half the stroke and shrunk by one stroke width so the stroke is
        // not clipped at the edges.
        drawRoundRect(
            brush = Brush.linearGradient(
                colors = listOf(Color.Transparent, accent, Color.Transparent),
                start = Offset(start, 0f),
                end = Offset(start + band, h),
            ),
            topLeft = Offset(inset, inset),
            size = Size(w - strokeWidthPx, h - strokeWidthPx),
            cornerRadius = CornerRadius(cornerRadius.toPx()),
            style = Stroke(width = strokeWidthPx),
        )
    }
}
