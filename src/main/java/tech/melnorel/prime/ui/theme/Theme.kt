/*
 * Resolves a ThemeMode to dark or light, styles the status and navigation bar icons to match, and
 * wraps the content in a MaterialTheme built from one of two fixed colour schemes. On TV the
 * typography is primeTypography scaled by TV_FONT_SCALE, and TvFocusSystem, which receives the
 * content inside the theme, gets the same factor. Bar styling runs as a side effect after
 * composition and is skipped in edit mode, as in layout previews.
 */
package tech.melnorel.prime.ui.theme

import android.app.Activity
import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat
import tech.melnorel.prime.data.model.ThemeMode
import tech.melnorel.prime.ui.components.TvFocusSystem

/** Every text step scaled up for TV. */
internal const val TV_FONT_SCALE = 1.25f

/**
 * Dark scheme built from the graphite, steel and signal constants; its scrim is the only colour in
 * either scheme that is not fully opaque.
 */
private val GraphiteScheme = darkColorScheme(
    primary = SteelBright,
    onPrimary = Color(0xFF0C0E10),
    primaryContainer = Color(0xFF262C32),
    onPrimaryContainer = Color(0xFFE9EDF2),
    secondary = SignalMint,
    onSecondary = Color(0xFF04140F),
    secondaryContainer = Color(0xFF17302A),
    onSecondaryContainer = Color(0xFFB8F0DF),
    tertiary = SignalBlue,
    onTertiary = Color(0xFF04121F),
    tertiaryContainer = Color(0xFF1B2A38),
    onTertiaryContainer = Color(0xFFCBE2F5),
    background = GraphiteBackground,
    onBackground = GraphiteText,
    surface = GraphiteSurface,
    onSurface = GraphiteText,
    surfaceVariant = GraphiteSurfaceHigh,
    onSurfaceVariant = GraphiteTextDim,
    error = SignalRed,
    onError = Color(0xFF200A08),
    outline = GraphiteOutline,
    outlineVariant = GraphiteOutlineVariant,
    scrim = Color(0xE6000000),
    inversePrimary = SteelDim,
    surfaceContainerLowest = Color(0xFF080909),
    surfaceContainerLow = GraphiteSurfaceLow,
    surfaceContainer = GraphiteSurface,
    surfaceContainerHigh = GraphiteSurfaceHigh,
    surfaceContainerHighest = GraphiteSurfaceHighest,
)

/**
 * Light counterpart; it leaves scrim and inversePrimary unset, so the library defaults apply for
 * those roles.
 */
private val PaperScheme = lightColorScheme(
    primary = PaperPrimary,
    onPrimary = Color.White,
    primaryContainer = Color(0xFFDDE3E9),
    onPrimaryContainer = Color(0xFF141A20),
    secondary = Color(0xFF1F8A6E),
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFCBEFE4),
    onSecondaryContainer = Color(0xFF04231B),
    tertiary = Color(0xFF3F6C93),
    onTertiary = Color.White,
    tertiaryContainer = Color(0xFFD5E5F2),
    onTertiaryContainer = Color(0xFF0B1D2B),
    background = PaperBackground,
    onBackground = PaperText,
    surface = PaperSurface,
    onSurface = PaperText,
    surfaceVariant = PaperSurfaceHigh,
    onSurfaceVariant = PaperTextDim,
    error = Color(0xFFC0392B),
    onError = Color.White,
    outline = PaperOutline,
    outlineVariant = Color(0xFFE5E8EA),
    surfaceContainerLowest = Color.White,
    surfaceContainerLow = Color(0xFFF7F8F9),
    surfaceContainer = PaperSurface,
    surfaceContainerHigh = PaperSurfaceHigh,
    surfaceContainerHighest = Color(0xFFE0E3E6),
)

/**
 * As a top-level val this is computed once, and every TV composition reuses the same scaled
 * Typography.
 */
private val TV_TYPOGRAPHY = scaled(primeTypography, TV_FONT_SCALE)

@Composable
fun PrimeTheme(
    themeMode: ThemeMode = ThemeMode.DARK,
    isTv: Boolean = false,
    content: @Composable () -> Unit,
) {
    // SYSTEM defers to the device's night-mode setting; for example, SYSTEM on a device in night
    // mode yields dark = true.
    val dark = when (themeMode) {
        ThemeMode.DARK -> true
        ThemeMode.LIGHT -> false
        ThemeMode.SYSTEM -> isSystemInDarkTheme()
    }

    // Match the system bar icons to the app theme.
    val view = LocalView.current
    if (!view.isInEditMode) {
        val context = LocalContext.current
        // The lambda is remembered per context, view and dark value, so it is rebuilt only when
        // one of them changes, such as a theme switch.
        val styleSystemBars = remember(context, view, dark) {
            {
                // The safe cast leaves window null when the context is not an Activity, and then
                // nothing is styled.
                val window = (context as? Activity)?.window
                if (window != null) {
                    val controller = WindowCompat.getInsetsController(window, view)
                    // Light-appearance bars draw dark icons, so they are enabled only for the
                    // light theme; dark = false sets both flags to true.
                    controller.isAppearanceLightStatusBars = !dark
                    controller.isAppearanceLightNavigationBars = !dark
                    // Android 10+ adds a contrast scrim behind the navigation bar; turn it off.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        window.isNavigationBarContrastEnforced = false
                    }
                }
            }
        }
        // SideEffect runs the lambda after every successful composition, so the styling is
        // reapplied each time rather than only once.
        SideEffect(styleSystemBars)
    }

    // The colour scheme follows the resolved dark flag, and the typography follows isTv on its
    // own.
    MaterialTheme(
        colorScheme = if (dark) GraphiteScheme else PaperScheme,
        typography = if (isTv) TV_TYPOGRAPHY else primeTypography,
    ) {
        // TV focus handling, scaled to match the TV typography.
        TvFocusSystem(isTv, TV_FONT_SCALE, content)
    }
}
