/*
 * Holds one app's package name, display label and optional icon bitmap.
 */
package tech.melnorel.prime.ui.components

import androidx.compose.ui.graphics.ImageBitmap

internal data class AppEntry(val packageName: String, val label: String, val icon: ImageBitmap?)
