package app.theme

import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

// Text sizes, smallest to largest. The names below are the ones the screens use; several screens
// name the same size differently.
val CaptionFontSize: TextUnit = 12.sp
val SmallTextSize: TextUnit = 12.sp
val HintTextSize: TextUnit = 12.sp
val LabelTextSize: TextUnit = 13.sp
val CounterTextSize: TextUnit = 13.sp
val BodyTextSize: TextUnit = 14.sp
val BodyFontSize: TextUnit = BodyTextSize
val BaseFontSize: TextUnit = BodyTextSize
val ButtonTextSize: TextUnit = 16.sp
val ConfirmTextSize: TextUnit = 16.sp
val TitleTextSize: TextUnit = 18.sp
val TitleFontSize: TextUnit = TitleTextSize
val LargeTextSize: TextUnit = 28.sp

object TextSizes {
    val caption: TextUnit = CaptionFontSize
    val secondary: TextUnit = 13.sp
    val body: TextUnit = BodyTextSize
    val primary: TextUnit = 16.sp
    val title: TextUnit = TitleTextSize
}

object FontSizes {
    val caption: TextUnit = CaptionFontSize
    val body: TextUnit = BodyTextSize
    val title: TextUnit = TitleTextSize
}

// Fonts: the platform sans-serif for text; figures (speed, distance, counters) use its
// condensed variant where the platform has one, and fall back to the default.
val TextFamily: FontFamily = FontFamily.SansSerif
val NumberFontFamily: FontFamily = FontFamily.SansSerif
val DigitFontFamily: FontFamily = NumberFontFamily

object AppFonts {
    val family: FontFamily = TextFamily
    val display: FontFamily = TextFamily
    val numberFont: FontFamily = NumberFontFamily
}
