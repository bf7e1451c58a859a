/*
 * Enumerates the three theme modes a setting can hold: SYSTEM, LIGHT or DARK.
 */
package tech.melnorel.prime.data.model

enum class ThemeMode { SYSTEM, LIGHT, DARK }
