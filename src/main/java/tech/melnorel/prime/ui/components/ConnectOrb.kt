/*
 * Draws an animated circular connect button: a Canvas paints a glow, drifting colored blobs,
 * rotating ellipses, an optional pulse ring, a shaded core and an optional spinner arc. A
 * clickable circular Box sits on top and carries a power icon. Three infinite animations (phase,
 * spin, pulse) drive every moving part. The state only picks colors and decides which optional
 * layers appear. Layers are painted in order, so the core covers whatever blobs and ellipses fall
 * inside its radius.
 */
package tech.melnorel.prime.ui.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PowerSettingsNew
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.PI
import kotlin.math.cos
import tech.melnorel.prime.ui.theme.SignalBlue
import tech.melnorel.prime.ui.theme.SignalMint
import tech.melnorel.prime.ui.theme.SignalRed
import tech.melnorel.prime.ui.theme.SteelAccent
import tech.melnorel.prime.ui.theme.SteelBright

/**
 * diameter sizes the outer Box and therefore the Canvas. enabled only gates the click; the
 * animations run regardless of it.
 */
@Composable
fun ConnectOrb(
    state: OrbState,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    diameter: Dp = 268.dp,
    enabled: Boolean = true,
) {
    val infinite = rememberInfiniteTransition(label = "orb")
    // 0 to 50 at 14 s per unit: every orb speed times 50 is a whole number of turns, so the
    // restart is seamless.
    val phase by infinite.animateFloat(0f, 50f, infiniteRepeatable(tween(14_000 * 50, easing = LinearEasing), RepeatMode.Restart), label = "phase")
    // One full turn every 11 s. It rotates the ellipses and also gives the spinner arc its start
    // angle.
    val spin by infinite.animateFloat(0f, 360f, infiniteRepeatable(tween(11_000, easing = LinearEasing), RepeatMode.Restart), label = "spin")
    // Rises from 0 to 1 every 2.8 s, then jumps back to 0. The connected ring grows and fades with
    // it, so the jump looks like a fresh pulse.
    val pulse by infinite.animateFloat(0f, 1f, infiniteRepeatable(tween(2_800, easing = LinearEasing), RepeatMode.Restart), label = "pulse")

    // Any state other than CONNECTED or ERROR, CONNECTING included, gets the neutral steel colors
    // and dark icon tint below.
    val connected = state == OrbState.CONNECTED
    val connecting = state == OrbState.CONNECTING
    val error = state == OrbState.ERROR

    // When this is true the clickable gets no press indication, and tvFocusRing is the only visual
    // feedback.
    val isTv = LocalTvUi.current.isTv
    // Remembered so the same interaction source survives recomposition and click state isn't lost.
    val interaction = remember { MutableInteractionSource() }

    val core = when {
        error -> listOf(Color(0xFFF0A19C), Color(0xFFB0453F))
        connected -> listOf(Color(0xFF74E3C4), Color(0xFF2E8F72))
        else -> listOf(Color(0xFFE9EDF2), Color(0xFF98A1AB))
    }
    val glowColor = when {
        error -> SignalRed
        connected -> SignalMint
        else -> SteelAccent
    }
    val iconTint = if (connected || error) Color.White else Color(0xFF101317)

    Box(modifier = modifier.size(diameter), contentAlignment = Alignment.Center) {
        Canvas(Modifier.fillMaxSize()) {
            val c = Offset(size.width / 2f, size.height / 2f)
            // Using the smaller side keeps every shape circular in a non-square canvas. coreR is
            // 60% of the radius, the same fraction as the button Box (diameter * 0.60), so the
            // painted core and the touch target line up.
            val r = size.minDimension / 2f
            val coreR = r * 0.60f

            // soft outer glow
            drawCircle(
                brush = Brush.radialGradient(
                    listOf(glowColor.copy(alpha = if (connected) 0.22f else 0.12f), Color.Transparent),
                    center = c, radius = r * 1.05f,
                ),
                radius = r * 1.05f, center = c,
            )

            // drifting color orbs
            val orbs = listOf(
                OrbitShape(0.44f, 0.30f, 0.7f, 0.34f, SignalBlue, 0f),
                OrbitShape(0.38f, 0.42f, -0.9f, 0.24f, SteelAccent, 0.32f),
                OrbitShape(0.48f, 0.24f, 1.3f, 0.20f, SignalMint, 0.58f),
                OrbitShape(0.32f, 0.38f, -0.52f, 0.28f, SteelBright, 0.14f),
                OrbitShape(0.46f, 0.34f, 0.86f, 0.17f, SignalBlue, 0.76f),
            )
            orbs.forEach { orb ->
                val ang = (phase * orb.speed + orb.offset) * 2f * PI.toFloat()
                val x = c.x + orb.orbitX * r * cos(ang)
                val y = c.y + orb.orbitY * r * kotlin.math.sin(ang)
                // breathe runs from 0.55 to 1.35 as sin goes from -1 to 1. Screen y grows
                // downward, so blobs are biggest when they pass below the center.
                val breathe = (0.55f + 0.8f * ((kotlin.math.sin(ang) + 1f) / 2f))
                // Example: a blob with size 0.34 at sin = 1 gets a radius of 1.35 * 0.34 * r,
                // about 0.46r.
                val oSize = breathe * (orb.size * r)
                // Opacity follows the same sine, from 0.05 to 0.25, so blobs fade as they shrink.
                val alpha = 0.05f + 0.20f * ((kotlin.math.sin(ang) + 1f) / 2f)
                drawCircle(
                    brush = Brush.radialGradient(listOf(orb.color.copy(alpha = alpha), orb.color.copy(alpha = 0f)), center = Offset(x, y), radius = oSize),
                    radius = oSize, center = Offset(x, y),
                )
            }

            // orbit ellipses
            for (i in 0 until 3) {
                // Only the middle ellipse turns against the spin, which makes the rings appear to
                // cross.
                val isReverse = i == 1
                val dir = if (isReverse) -spin else spin
                // Each ellipse is offset by 62 degrees. At spin 0 they sit at 0, 62 and 124
                // degrees; at spin 10 they sit at 10, 52 and 134 degrees.
                val rot = dir + i * 62f
                withTransform({ rotate(degrees = rot, pivot = c) }) {
                    // The oval is 1.48r by 0.68r around the center. Its long ends reach past the
                    // core's 0.6r, so they stay visible around it.
                    drawOval(
                        color = SteelAccent.copy(alpha = 0.10f),
                        topLeft = Offset(c.x - 0.74f * r, c.y - 0.34f * r),
                        size = Size(1.48f * r, 0.68f * r),
                        style = Stroke(width = 1.2.dp.toPx()),
                    )
                }
            }

            // pulse ring when connected
            if (connected) {
                // The ring grows from 1.16 to 1.46 times coreR while its alpha falls from 0.34 to
                // 0, so it vanishes at full size.
                drawCircle(
                    color = SignalMint.copy(alpha = (1f - pulse) * 0.34f),
                    radius = coreR * (1.16f + 0.30f * pulse),
                    center = c,
                    style = Stroke(width = 2.dp.toPx()),
                )
            }

            // core drop shadow
            drawCircle(
                color = Color(0xFF06070A).copy(alpha = 0.55f),
                radius = coreR + 4.dp.toPx(),
                center = Offset(c.x, c.y + 3.dp.toPx()),
            )
            // core body
            drawCircle(
                brush = Brush.verticalGradient(core, startY = c.y - coreR, endY = c.y + coreR),
                radius = coreR, center = c,
            )
            // bottom shade
            drawCircle(
                brush = Brush.verticalGradient(
                    listOf(Color.Transparent, Color.Black.copy(alpha = 0.18f)),
                    startY = c.y, endY = c.y + coreR,
                ),
                radius = coreR, center = c,
            )
            // specular highlight
            drawCircle(
                brush = Brush.radialGradient(
                    listOf(Color.White.copy(alpha = 0.55f), Color.Transparent),
                    center = Offset(c.x - coreR * 0.34f, c.y - coreR * 0.4f),
                    radius = coreR * 0.62f,
                ),
                radius = coreR * 0.62f, center = Offset(c.x - coreR * 0.34f, c.y - coreR * 0.4f),
            )

            // connecting spinner arc
            if (connecting) {
                // The gradient is not rotated with the arc, so the colors seen along the arc
                // change as its start angle advances.
                val sweep = Brush.sweepGradient(
                    listOf(Color.Transparent, SteelBright, SignalMint, Color.Transparent)
                )
                // The arc sits 8 dp outside the core's edge, spans 120 degrees and moves with
                // spin. It is drawn last, so nothing covers it.
                drawArc(
                    brush = sweep,
                    startAngle = spin,
                    sweepAngle = 120f,
                    useCenter = false,
                    topLeft = Offset(c.x - coreR - 8.dp.toPx(), c.y - coreR - 8.dp.toPx()),
                    size = Size((coreR + 8.dp.toPx()) * 2f, (coreR + 8.dp.toPx()) * 2f),
                    style = Stroke(width = 3.5.dp.toPx(), cap = StrokeCap.Round),
                )
            }
        }

        // core button — click + TV focus
        Box(
            modifier = Modifier
                .size(diameter * 0.60f)
                .tvFocusRing(CircleShape)
                .clip(CircleShape)
                .clickable(
                    interactionSource = interaction,
                    indication = if (isTv) null else LocalIndication.current,
                    enabled = enabled,
                    onClick = onClick,
                ),
            contentAlignment = Alignment.Center,
        ) {
            // The label reads disconnect only when connected; connecting and error states read
            // connect.
            Icon(
                imageVector = Icons.Filled.PowerSettingsNew,
                contentDescription = if (connected) "Отключить" else "Подключить",
                modifier = Modifier.size(58.dp),
                tint = iconTint,
            )
        }
    }
}
