/*
 * Holds one shape's orbit extents, speed, size, color and offset values.
 */
package tech.melnorel.prime.ui.components

import androidx.compose.ui.graphics.Color

internal data class OrbitShape(
    val orbitX: Float,
    val orbitY: Float,
    val speed: Float,
    val size: Float,
    val color: Color,
    val offset: Float,
)
