package app.download

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import app.theme.AccentColor
import app.theme.PrimaryTextColor
import app.theme.SecondaryTextColor
import app.theme.SmallTextSize
import app.theme.TextFamily

/** The speed gauge's glow, in the brand blue. */
internal val GaugeGlowColor: Color = AccentColor

/** The gauge arc up to 30 km/h, below the coloured speed zones (ZoneColors.defaultColor). */
internal val NormalZoneColor: Color = Color(ZoneColors.defaultColor.toULong())

/** The dashboard's text colour, for the gauge's outer ring. */
internal val RIDE_TEXT: Color = PrimaryTextColor

/** The coloured speed zones above 30 km/h (ZoneColors.zones). */
@Suppress("UNCHECKED_CAST")
internal val SpeedZones: List<SpeedZone> = ZoneColors.zones as List<SpeedZone>

/** ZoneColors.zoneColorFor as a Compose colour. */
internal fun zoneColorFor(speedKmh: Int): Color = Color(ZoneColors.zoneColorFor(speedKmh).toULong())

/** Width of a chart's axis labels, left of the plot. */
internal val ChartLabelWidth: Dp = 24.dp

/**
 * The speed gauge (GaugeDrawer) on a 0..60 km/h dial; the needle eases to [speedKmh], never below
 * [minSpeedKmh].
 */
@Composable
internal fun SpeedGaugeFill(speedKmh: Float, modifier: Modifier, minSpeedKmh: Float) {
    val displayValue = animateFloatAsState(
        targetValue = speedKmh.coerceAtLeast(minSpeedKmh),
        animationSpec = tween(durationMillis = 280, easing = FastOutSlowInEasing),
        label = "speedGaugeFill",
    )
    val textMeasurer = rememberTextMeasurer()
    Canvas(modifier, onDraw = GaugeDrawer(60f, Color.White, Color.White.copy(alpha = 0.25f), Color.White, displayValue, textMeasurer))
}

/** A section title with a soft glow; a higher [level] glows wider. */
@Composable
internal fun GlowTitle(text: String, level: Int, color: Color, fontSize: TextUnit, fontWeight: FontWeight) {
    Text(
        text = text,
        style = TextStyle(
            color = color,
            fontSize = fontSize,
            fontWeight = fontWeight,
            fontFamily = TextFamily,
            shadow = Shadow(color = GaugeGlowColor.copy(alpha = 0.35f), blurRadius = 4f * level.coerceAtLeast(1)),
        ),
        maxLines = 1,
    )
}

/**
 * A line chart of [values] between [minY] and [maxY] (LineChartDrawer), with [labels] on the axis
 * and grid lines at the values of [gridLabels].
 */
@Composable
internal fun LineChart(values: List<Float>, maxY: Float, minY: Float, labels: List<String>, gridLabels: List<String>, modifier: Modifier) {
    val textMeasurer = rememberTextMeasurer()
    val labelStyle = TextStyle(color = SecondaryTextColor, fontSize = SmallTextSize, fontFamily = TextFamily)
    Canvas(modifier, onDraw = LineChartDrawer(maxY, minY, gridLabels.mapNotNull { it.toFloatOrNull() }, labels, values, textMeasurer, labelStyle))
}
