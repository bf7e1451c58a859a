/*
 * Draws a focus highlight by watching an interaction source. onAttach starts a coroutine that
 * flips the shared focused flag on focus and unfocus events and asks for a redraw; onDetach
 * cancels it. draw reads the flag each frame: unfocused, it draws only the content; focused, it
 * draws a rounded fill, then the content, then a stroked ring over them.
 */
package tech.melnorel.prime.ui.components

import androidx.compose.foundation.interaction.FocusInteraction
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawOutline
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.node.DrawModifierNode
import androidx.compose.ui.node.invalidateDraw
import androidx.compose.ui.unit.coerceAtMost
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * While focused, draws a filled rounded surface behind the content and a slightly smaller
 * stroked ring inside it.
 */
internal class PrimeFocusIndicationNode(
    private val interactionSource: InteractionSource,
    private val ringColor: Color,
    private val fillColor: Color,
) : Modifier.Node(), DrawModifierNode {
    private var focused = false
    private var job: Job? = null

    override fun onAttach() {
        job = coroutineScope.launch {
            // Other interactions return early, so they never trigger a redraw.
            interactionSource.interactions.collect { interaction ->
                when (interaction) {
                    is FocusInteraction.Focus -> focused = true
                    is FocusInteraction.Unfocus -> focused = false
                    else -> return@collect
                }
                invalidateDraw()
            }
        }
    }

    override fun onDetach() {
        job?.cancel()
        job = null
    }

    override fun ContentDrawScope.draw() {
        if (!focused) {
            drawContent()
            return
        }

        val ringWidth = 3.dp.toPx()
        // Caps the corner radius at half the shorter side, so a 24dp-tall node gets 12dp corners.
        val cornerRadius = 18.dp.coerceAtMost((size.minDimension / 2f).toDp())
        val fillShape = RoundedCornerShape(cornerRadius)

        drawOutline(
            outline = fillShape.createOutline(size, layoutDirection, this),
            color = fillColor,
        )
        // Content is drawn between the fill and the ring, so the ring stays on top.
        drawContent()

        // A stroke is centred on its path, so half its width would fall outside; shifting by half
        // the width and shrinking by the full width keeps it inside, e.g. 100x40 px with a 9 px
        // ring gives 91x31 at offset 4.5.
        val inset = ringWidth / 2f
        val ringSize = Size(
            width = (size.width - ringWidth).coerceAtLeast(1f),
            height = (size.height - ringWidth).coerceAtLeast(1f),
        )
        drawContext.transform.translate(inset, inset)
        try {
            drawOutline(
                outline = fillShape.createOutline(
                    ringSize,
                    layoutDirection,
                    this,
                ),
                color = ringColor,
                style = Stroke(width = ringWidth),
            )
        } finally {
            // Undone in finally so later drawing is not left shifted if drawing the outline
            // throws.
            drawContext.transform.translate(-inset, -inset)
        }
    }
}
