package tech.melnorel.prime.ui.screens

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Score is a plain Int, and no range is enforced here.
 */
private data class SpeedRating(val title: String, val icon: ImageVector, val score: Int)
