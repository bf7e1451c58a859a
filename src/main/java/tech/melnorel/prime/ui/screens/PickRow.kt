package tech.melnorel.prime.ui.screens

/**
 * Ping is kept as display text rather than a number.
 */
private data class PickRow(
    val flag: String,
    val name: String,
    val ping: String,
    val fraction: Float,
    val best: Boolean,
)
