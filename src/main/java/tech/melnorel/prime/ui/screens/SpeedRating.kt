/*
 * Holds one rating as plain immutable data: a title, an icon and an integer score.
 */
package tech.melnorel.prime.ui.screens

import androidx.compose.ui.graphics.vector.ImageVector

internal data class SpeedRating(val title: String, val icon: ImageVector, val score: Int)
