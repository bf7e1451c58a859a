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
    fun TextStyle.scale() = copy(
        fontSize = if (fontSize.isSp) fontSize * factor else fontSize,
        lineHeight = if (lineHeight.isSp) lineHeight * factor else lineHeight,
    )
    return Typography(
        displayLarge = base.displayLarge.scale(), displayMedium = base.displayMedium.scale(), displaySmall = base.displaySmall.scale(),
        headlineLarge = base.headlineLarge.scale(), headlineMedium = base.headlineMedium.scale(), headlineSmall = base.headlineSmall.scale(),
        titleLarge = base.titleLarge.scale(), titleMedium = base.titleMedium.scale(), titleSmall = base.titleSmall.scale(),
        bodyLarge = base.bodyLarge.scale(), bodyMedium = base.bodyMedium.scale(), bodySmall = base.bodySmall.scale(),
        labelLarge = base.labelLarge.scale(), labelMedium = base.labelMedium.scale(), labelSmall = base.labelSmall.scale(),
    )
}
