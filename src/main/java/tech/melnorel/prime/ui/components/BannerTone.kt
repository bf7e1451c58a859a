/*
 * Enumerates four tone values: one neutral tone and three status tones.
 */
package tech.melnorel.prime.ui.components

enum class BannerTone { NEUTRAL, WARNING, ERROR, SUCCESS }
