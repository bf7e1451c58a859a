/*
 * Defines the fixed ARGB colour constants, all fully opaque, that the theme assembles into its
 * dark and light Material colour schemes.
 */
package tech.melnorel.prime.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * The dark scheme uses SteelBright as its primary and SteelDim as its inversePrimary.
 */
val SteelAccent = Color(0xFFB7C2CE)
val SteelBright = Color(0xFFE6EBF1)
val SteelDim = Color(0xFF8B96A3)

/**
 * The dark scheme uses mint as secondary, blue as tertiary and red as error, while the light
 * scheme defines its own hues.
 */
val SignalBlue = Color(0xFF7FA9D0)
val SignalMint = Color(0xFF5FD6B4)
val SignalAmber = Color(0xFFE0B36A)
val SignalRed = Color(0xFFE5766F)

/** --- graphite: the dark theme ----------------------------------------- */
val GraphiteBackground = Color(0xFF0A0B0C)
/**
 * Lightness rises from GraphiteSurface through Low, High and Highest, and each maps to a
 * dark-scheme surface container level.
 */
val GraphiteSurface = Color(0xFF111315)
val GraphiteSurfaceLow = Color(0xFF15181A)
val GraphiteSurfaceHigh = Color(0xFF1C2023)
val GraphiteSurfaceHighest = Color(0xFF242A2E)
val GraphiteOutline = Color(0xFF333A41)
val GraphiteOutlineVariant = Color(0xFF212629)
val GraphiteText = Color(0xFFEDEFF2)
val GraphiteTextDim = Color(0xFF98A0A8)

/** --- paper: the light theme ------------------------------------------- */
val PaperBackground = Color(0xFFF3F4F5)
val PaperSurface = Color(0xFFFFFFFF)
val PaperSurfaceHigh = Color(0xFFE9EBED)
val PaperOutline = Color(0xFFD3D7DB)
val PaperText = Color(0xFF14171A)
val PaperTextDim = Color(0xFF5A626B)

/** Light-theme primary, dark enough to carry white text. */
val PaperPrimary = Color(0xFF3A4550)
