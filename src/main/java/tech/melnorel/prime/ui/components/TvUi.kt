package tech.melnorel.prime.ui.components

import tech.melnorel.prime.ui.theme.TV_FONT_SCALE

/** Whether the current form factor is a TV, and the font scale to use there. */
data class TvUi(
    val isTv: Boolean = false,
    val fontScale: Float = TV_FONT_SCALE,
)
