package app.theme

import androidx.compose.ui.graphics.Color

/** The brand blue used for primary buttons, progress and highlighted values. */
val AccentColor = Color(0xFF0068FF)

val PrimaryTextColor = Color(0xFF1A1A1A)

val SecondaryTextColor = Color(0xFF666666)

val HintTextColor = Color(0xFF999999)

val BackgroundColor = Color(0xFFF6F6F6)

val SurfaceColor = Color(0xFFFFFFFF)

val ErrorColor = Color(0xFFE84742)

object AppColors {
    val accent = AccentColor
    val textPrimary = PrimaryTextColor
    val textSecondary = SecondaryTextColor
    /** Caption colour of a value's label, e.g. the unit or name under a ride figure. */
    val labelColor = HintTextColor
    val background = BackgroundColor
    val surface = SurfaceColor
    val error = ErrorColor
}
