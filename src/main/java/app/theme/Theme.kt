/*
 * Builds the app's Material 3 theme and its three entry points. The light scheme maps the brand
 * and text colour tokens onto Material roles. The dark scheme sets only primary, onPrimary,
 * secondary and error, so its other roles keep darkColorScheme's defaults. NovutoPhoneTheme picks
 * the scheme by darkTheme, light unless told otherwise, and pairs it with one typography built
 * from the size tokens; ThemeProvider and AppTheme.apply both forward to it with an explicit
 * darkTheme.
 */
package app.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight

private val LightColors = lightColorScheme(
    primary = AccentColor,
    onPrimary = Color.White,
    secondary = AccentColor,
    background = BackgroundColor,
    onBackground = PrimaryTextColor,
    surface = SurfaceColor,
    onSurface = PrimaryTextColor,
    onSurfaceVariant = SecondaryTextColor,
    error = ErrorColor,
)

private val DarkColors = darkColorScheme(
    primary = AccentColor,
    onPrimary = Color.White,
    secondary = AccentColor,
    error = ErrorColor,
)

/**
 * Styles not set here keep the Typography defaults; titleMedium and bodyLarge both use 16 sp from
 * TextSizes.primary.
 */
private val AppTypography = Typography(
    titleLarge = TextStyle(fontFamily = TextFamily, fontWeight = FontWeight.SemiBold, fontSize = TitleTextSize),
    titleMedium = TextStyle(fontFamily = TextFamily, fontWeight = FontWeight.Medium, fontSize = TextSizes.primary),
    bodyLarge = TextStyle(fontFamily = TextFamily, fontSize = TextSizes.primary),
    bodyMedium = TextStyle(fontFamily = TextFamily, fontSize = BodyTextSize),
    bodySmall = TextStyle(fontFamily = TextFamily, fontSize = CaptionFontSize),
    labelLarge = TextStyle(fontFamily = TextFamily, fontWeight = FontWeight.Medium, fontSize = ButtonTextSize),
)

/** The app's Material theme: brand colours and text styles around [content]. */
@Composable
fun NovutoPhoneTheme(darkTheme: Boolean = false, content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = if (darkTheme) DarkColors else LightColors,
        typography = AppTypography,
        content = content,
    )
}

@Composable
fun ThemeProvider(darkTheme: Boolean, content: @Composable () -> Unit) {
    NovutoPhoneTheme(darkTheme, content)
}

object AppTheme {
    /**
     * Exposed as a static method on AppTheme for JVM callers.
     */
    @JvmStatic
    @Composable
    fun apply(darkTheme: Boolean, content: @Composable () -> Unit) {
        NovutoPhoneTheme(darkTheme, content)
    }
}
