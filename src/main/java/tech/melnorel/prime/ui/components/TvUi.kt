package tech.melnorel.prime.ui.components

/** Whether the current form factor is a TV, and the font scale to use there. */
data class TvUi(
    val isTv: Boolean = false,
    val fontScale: Float = 1.25f,
)
