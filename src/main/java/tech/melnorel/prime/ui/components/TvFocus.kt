package tech.melnorel.prime.ui.components

import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LocalRippleConfiguration
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RippleConfiguration
import androidx.compose.material.ripple.RippleAlpha
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawOutline
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import tech.melnorel.prime.ui.theme.TV_FONT_SCALE
import tech.melnorel.prime.util.TvDetect

/**
 * D-pad focus support for TV surfaces. TV is a runtime mode; when it isn't detected, touch behavior is left
 * untouched:
 *
 *  - [TvFocusSystem] is installed at the app root. Off TV it only publishes [LocalTvUi] and passes through.
 *    On TV it also swaps in a focus indication and a stronger focused ripple.
 *  - [tvFocusRing] draws a ring around a surface while it is focused.
 *  - [tvTextFieldNav] lets Up/Down move focus out of a text field.
 *  - [TvFocusHost] requests focus for its content whenever its key changes.
 */

val LocalTvUi: ProvidableCompositionLocal<TvUi> = staticCompositionLocalOf { TvUi() }

/** True when the app is running on a D-pad-first surface. Reads the provider above it. */
val LocalIsTv: Boolean
    @Composable get() = LocalTvUi.current.isTv

/**
 * Returns true if the provider above already reports TV; otherwise detects TV via [TvDetect], remembered
 * per [context].
 */
@Composable
fun rememberIsTv(): Boolean {
    val context = LocalContext.current
    // The provider's answer wins, so TvDetect is only called when no ancestor already reports TV.
    if (LocalTvUi.current.isTv) return true
    return remember(context) { TvDetect.isTv(context) }
}

/**
 * Installs the TV focus system around the app content. Publishes [isTv] and [fontScale] through [LocalTvUi].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TvFocusSystem(
    isTv: Boolean,
    fontScale: Float = TV_FONT_SCALE,
    content: @Composable () -> Unit,
) {
    val ring = MaterialTheme.colorScheme.primary
    val focusedFill = ring.copy(alpha = 0.12f)

    // Off TV the theme's own indication and ripple are kept as they are.
    if (!isTv) {
        CompositionLocalProvider(LocalTvUi provides TvUi(false, fontScale), content = content)
        return
    }

    // Focused ripple is made stronger so material surfaces show a visible tint on D-pad focus.
    val indication = remember(ring, focusedFill) { PrimeFocusIndication(ring, focusedFill) }
    // Keyed on ring alone because every alpha here is constant.
    val rippleConfig = remember(ring) {
        RippleConfiguration(
            color = ring,
            rippleAlpha = RippleAlpha(
                pressedAlpha = 0.16f,
                focusedAlpha = 0.32f,
                draggedAlpha = 0.16f,
                hoveredAlpha = 0.1f,
            ),
        )
    }

    CompositionLocalProvider(
        LocalTvUi provides TvUi(true, fontScale),
        LocalIndication provides indication,
        LocalRippleConfiguration provides rippleConfig,
        content = content,
    )
}

/**
 * Draws a focus ring following [shape] around whatever this modifier wraps while the element (or a
 * descendant) is focused. Returns the modifier unchanged when [enabled] is false.
 */
@Composable
fun Modifier.tvFocusRing(
    shape: Shape,
    color: Color = MaterialTheme.colorScheme.primary,
    thickness: Dp = 3.dp,
    enabled: Boolean = true,
): Modifier {
    if (!enabled) return this
    // hasFocus also counts a focused descendant, so a ring on a container stays lit while a child
    // holds focus.
    var focused by remember { mutableStateOf(false) }
    return this
        .onFocusChanged { focused = it.isFocused || it.hasFocus }
        .drawWithContent {
            drawContent()
            if (!focused) return@drawWithContent
            // Stroke the outline of a rect inset by half the stroke width so the whole stroke stays
            // inside the element's bounds.
            val strokePx = thickness.toPx()
            val inset = strokePx / 2f
            // A floor of 1px keeps the outline size positive when the element is thinner than the
            // stroke. For example, 3dp at density 2 is a 6px stroke, so a 48x20 element gets a
            // 42x14 outline inset by 3px.
            val innerSize = Size(
                width = (size.width - strokePx).coerceAtLeast(1f),
                height = (size.height - strokePx).coerceAtLeast(1f),
            )
            // The translate is undone in finally so the canvas offset never leaks into later
            // drawing, even if createOutline throws.
            drawContext.transform.translate(left = inset, top = inset)
            try {
                drawOutline(
                    outline = shape.createOutline(innerSize, layoutDirection, this),
                    color = color,
                    style = Stroke(width = strokePx),
                )
            } finally {
                drawContext.transform.translate(left = -inset, top = -inset)
            }
        }
}

/**
 * Lets the D-pad leave a text field. Place it on the field itself. On TV it intercepts Up/Down key-down
 * events before the field consumes them and moves focus in that direction instead.
 */
@Composable
fun Modifier.tvTextFieldNav(): Modifier {
    if (!rememberIsTv()) return this
    val focusManager = LocalFocusManager.current
    return onPreviewKeyEvent { event ->
        if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
        when (event.key) {
            Key.DirectionUp -> {
                focusManager.moveFocus(FocusDirection.Up)
                // The key is consumed even when no target exists in that direction, so Up/Down
                // never reach the field's own cursor handling.
                true
            }
            Key.DirectionDown -> {
                focusManager.moveFocus(FocusDirection.Down)
                true
            }
            else -> false
        }
    }
}

/**
 * Requests focus for this focus group whenever [requestKey] changes, so a directional press on a new screen
 * has a focused control to start from.
 */
@Composable
fun TvFocusHost(
    requestKey: Any?,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    val requester = remember { FocusRequester() }
    // This restarts only when requestKey changes, so recomposing with the same key never pulls
    // focus back here.
    LaunchedEffect(requestKey) {
        // Wait a frame so the content's focusables are attached before requesting.
        withFrameNanos { }
        // A failed request is dropped instead of failing the effect. The host then stays unfocused
        // until requestKey changes again.
        runCatching { requester.requestFocus() }
    }
    // focusGroup makes the box a group rather than a focusable, so the request lands on a
    // focusable inside it.
    Box(
        modifier
            .focusRequester(requester)
            .focusGroup(),
    ) { content() }
}
