// The lower-case names some screens use; kept in their own class because on the JVM their
// getters would clash with those of the capitalised tokens in Type.kt.
@file:JvmName("LowerCaseTokens")

package app.theme

import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

val smallTextSize: TextUnit = SmallTextSize
val mediumTextSize: TextUnit = 16.sp
val bodyFontSize: TextUnit = BodyTextSize
val titleFontSize: TextUnit = TitleTextSize
val numberFontFamily: FontFamily = NumberFontFamily
