/*
 * Shows a full-screen splash with a logo that grows from 86% scale and fades in once when first
 * composed. A small spinner sits below the logo, and a status line is added under it when extended
 * is true. Both Animatables are remembered across recompositions and read only inside
 * graphicsLayer, so each frame updates the layer without recomposing the Column.
 */
package tech.melnorel.prime.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

@Composable
fun PrimeSplash(modifier: Modifier = Modifier, extended: Boolean = false) {
    // Starting at 0.86 means the logo grows by 14% to reach full size.
    val scale = remember { Animatable(0.86f) }
    val alpha = remember { Animatable(0f) }

    // Scale and fade in run in parallel
    LaunchedEffect(Unit) {
        // The effect is keyed on Unit, so it runs once per entry into composition. Scale lasts 620
        // ms, 100 ms longer than the fade, so the logo is fully opaque before it finishes growing.
        launch { scale.animateTo(1f, tween(620, easing = FastOutSlowInEasing)) }
        alpha.animateTo(1f, tween(520))
    }

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Only this inner Box is transformed, so the spinner and text are at full size and
            // opacity from the start.
            Box(
                modifier = Modifier.graphicsLayer {
                    scaleX = scale.value
                    scaleY = scale.value
                    // The this. prefix is needed because the local alpha Animatable shadows the
                    // layer's own alpha property.
                    this.alpha = alpha.value
                },
                contentAlignment = Alignment.TopStart,
            ) {
                PrimeLogo(markSize = 56.dp, fontSize = 31.sp)
            }
            Spacer(Modifier.height(34.dp))
            CircularProgressIndicator(
                modifier = Modifier.size(22.dp),
                color = MaterialTheme.colorScheme.primary,
                strokeWidth = 2.dp,
                trackColor = MaterialTheme.colorScheme.surfaceContainerHighest,
            )
            // The Column is centered, so the extra spacer and text shift the logo slightly upward
            // in extended mode.
            if (extended) {
                Spacer(Modifier.height(20.dp))
                Text(
                    text = "Подготовка MELNOREL Prime…",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}
