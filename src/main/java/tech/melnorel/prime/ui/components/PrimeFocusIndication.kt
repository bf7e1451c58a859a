/*
 * Supplies a Compose indication factory that builds a PrimeFocusIndicationNode for each
 * interaction source. It passes along the ring color and fill color it was constructed with.
 */
package tech.melnorel.prime.ui.components

import androidx.compose.foundation.IndicationNodeFactory
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.node.DelegatableNode

/** Indication that creates a [PrimeFocusIndicationNode] with the given ring and fill colors. */
internal class PrimeFocusIndication(
    private val ringColor: Color,
    private val fillColor: Color,
) : IndicationNodeFactory {
    override fun create(interactionSource: InteractionSource): DelegatableNode =
        PrimeFocusIndicationNode(interactionSource, ringColor, fillColor)

    /**
     * Value equality on both colors lets Compose keep existing nodes when an equal indication is
     * supplied again, instead of recreating them. hashCode combines the same two colors to stay
     * consistent with this.
     */
    override fun equals(other: Any?): Boolean =
        other is PrimeFocusIndication && ringColor == other.ringColor && fillColor == other.fillColor
    override fun hashCode(): Int = ringColor.hashCode() * 31 + fillColor.hashCode()
}
