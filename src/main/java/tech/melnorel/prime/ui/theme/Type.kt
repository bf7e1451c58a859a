package tech.melnorel.prime.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp

/** The app's base type scale: Material 3 defaults. */
val primeTypography = Typography()

/** Monospace text for core log lines. */
val logStyle = TextStyle(fontFamily = FontFamily.Monospace, fontSize = 12.sp, lineHeight = 16.sp)

/** Every style of [base] with its font size and line height multiplied by [factor]. */
fun scaled(base: Typography, factor: Float): Typography {
    fun TextStyle.x() = copy(
        fontSize = if (fontSize.isSp) fontSize * factor else fontSize,
        lineHeight = if (lineHeight.isSp) lineHeight * factor else lineHeight,
    )
    return Typography(
        displayLarge = base.displayLarge.x(), displayMedium = base.displayMedium.x(), displaySmall = base.displaySmall.x(),
        headlineLarge = base.headlineLarge.x(), headlineMedium = base.headlineMedium.x(), headlineSmall = base.headlineSmall.x(),
        titleLarge = base.titleLarge.x(), titleMedium = base.titleMedium.x(), titleSmall = base.titleSmall.x(),
        bodyLarge = base.bodyLarge.x(), bodyMedium = base.bodyMedium.x(), bodySmall = base.bodySmall.x(),
        labelLarge = base.labelLarge.x(), labelMedium = base.labelMedium.x(), labelSmall = base.labelSmall.x(),
    )
}
