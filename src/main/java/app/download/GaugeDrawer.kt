/*
 * Builds a draw lambda for a circular gauge whose coloured arcs and needle follow displayValue
 * against maxValue. Each pass sizes a square dial from the canvas and paints back to front:
 * glowing inner disc, wedge-clipped outer glow, grey track, value arcs, ticks, labels, then needle
 * and hub. Compose measures degrees clockwise from 3 o'clock, so 90 is the bottom and the scale
 * runs 255 degrees clockwise from there.
 */
package app.download

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.theme.LargeTextSize
import app.theme.TextFamily
import kotlin.math.cos
import kotlin.math.sin

/**
 * The diameter leaves room for the stroke and 24dp of padding: at density 1, a 300 by 400 canvas
 * gives 300 - 10 - 24 = 266 px with topLeft (17, 67).
 */
@Composable
internal fun GaugeDrawer(
    maxValue: Float,
    progressColor: Color,
    trackColor: Color,
    labelColor: Color,
    displayValue: State<Float>,
    textMeasurer: TextMeasurer,
): DrawScope.() -> Unit = {
    val strokeWidth = 10.dp.toPx()
    val labelStrokeWidth = 10.dp.toPx()
    val padding = 24.dp.toPx()
    val diameter = minOf(size.width, size.height) - strokeWidth - padding
    val topLeft = Offset((size.width - diameter) / 2f, (size.height - diameter) / 2f)
    val dialSize = Size(diameter, diameter)
    val center = topLeft + Offset(diameter / 2f, diameter / 2f)
    // Fraction of the full scale; the dial sweeps 255 degrees starting at the bottom.
    val clampedValue = (displayValue.value / maxValue).coerceIn(0f, 1f)
    val startAngle = 90f
    val sweep = 255f * clampedValue
    val endAngle = Math.toRadians((startAngle + sweep).toDouble())
    val innerRadius = diameter / 2f * 0.72f
    val outerRadius = diameter / 2f * 0.98f
    val shellSweep = 255f * (55f / maxValue).coerceIn(0f, 1f)

    drawCircle(
        brush = Brush.radialGradient(
            colorStops = *arrayOf(
                0f to Color.White.copy(alpha = 0.94f),
                0.42f to Color.White.copy(alpha = 0.82f),
                0.78f to GaugeGlowColor.copy(alpha = 0.42f),
                1f to GaugeGlowColor.copy(alpha = 0.12f),
            ),
            center = center,
            radius = innerRadius,
        ),
        radius = innerRadius,
        center = center,
    )
    val shellPath = Path().apply {
        // Starting at the centre, arcTo draws a line out to the arc and close comes back, giving a
        // pie slice over the fraction 55/maxValue of the scale.
        moveTo(center.x, center.y)
        arcTo(
            androidx.compose.ui.geometry.Rect(
                left = center.x - outerRadius,
                top = center.y - outerRadius,
                right = center.x + outerRadius,
                bottom = center.y + outerRadius,
            ),
            90f,
            shellSweep,
            false,
        )
        close()
    }
    clipPath(shellPath) {
        // Inside that slice the gradient is clear at the centre, glows at the inner disc edge and
        // fades out at outerRadius.
        drawCircle(
            brush = Brush.radialGradient(
                colorStops = *arrayOf(
                    0f to Color.Transparent,
                    (innerRadius / outerRadius) to GaugeGlowColor.copy(alpha = 0.12f),
                    0.88f to RIDE_TEXT.copy(alpha = 0.10f),
                    1f to Color.Transparent,
                ),
                center = center,
                radius = outerRadius,
            ),
            radius = outerRadius,
            center = center,
        )
    }
    drawArc(
        color = trackColor,
        startAngle = 75f,
        sweepAngle = 270f,
        useCenter = false,
        topLeft = topLeft,
        size = dialSize,
        style = Stroke(width = strokeWidth, cap = StrokeCap.Round),
    )

    if (clampedValue > 0f) {
        // With maxValue 60, normal is 0.5, so the first arc in NormalZoneColor covers
        // min(clampedValue, 0.5) of the scale from the bottom.
        val normal = 30f / maxValue
        val normalSweep = minOf(clampedValue, normal)
        if (normalSweep > 0f) {
            val normalSize = 255f * normalSweep
            drawArc(
                color = NormalZoneColor,
                startAngle = 90f,
                sweepAngle = normalSize,
                useCenter = false,
                topLeft = topLeft,
                size = dialSize,
                style = Stroke(width = labelStrokeWidth, cap = StrokeCap.Round),
            )
        }
        // Zone arcs are drawn only past that range, and each zone's bounds are clamped to scale
        // fractions.
        if (clampedValue > normal) {
            SpeedZones.forEach { zone ->
                val start = (zone.fromKmh / maxValue).coerceIn(0f, 1f)
                val end = (zone.toKmh / maxValue).coerceIn(0f, 1f)
                // Zones the value has not reached are skipped, and the current zone is cut at the
                // value. For example, maxValue 60, a zone from 30 to 45 and clampedValue 0.6 give
                // start 0.5, end 0.75 and a 25.5-degree arc from 217.5 degrees.
                if (clampedValue <= start) return@forEach

                val segmentSweep = 255f * (minOf(clampedValue, end) - start)
                if (segmentSweep <= 0f) return@forEach
                // zone.color is read as Compose's packed ULong colour value.
                drawArc(
                    color = Color(zone.color.toULong()),
                    startAngle = 90f + 255f * start,
                    sweepAngle = segmentSweep,
                    useCenter = false,
                    topLeft = topLeft,
                    size = dialSize,
                    style = Stroke(width = labelStrokeWidth, cap = StrokeCap.Round),
                )
            }
        }
    }

    val labelRadius = diameter / 2f
    (0..60 step 5).forEach { value ->
        val isMajor = value % 10 == 0
        // Ticks run every 5 from 0 to 60 whatever maxValue is. Multiples of 10 are 12dp major
        // ticks in their zone colour, and the rest are 7dp ticks in a faded label colour.
        val tickColor = if (isMajor) zoneColorFor(value) else labelColor.copy(alpha = 0.55f)
        val tickOuter = RideComposables.gaugePoint(maxValue, value.toFloat(), labelRadius - strokeWidth * 0.55f, center)
        val tickInner = RideComposables.gaugePoint(
            maxValue,
            value.toFloat(),
            labelRadius - strokeWidth * 0.55f - (if (isMajor) 12f else 7f).dp.toPx(),
            center,
        )
        // Both tick ends come from gaugePoint for the same value, at two radii just inside the
        // track.
        drawLine(
            color = tickColor,
            start = tickInner,
            end = tickOuter,
            strokeWidth = (if (isMajor) 2.5f else 1.5f).dp.toPx(),
            cap = StrokeCap.Round,
        )
    }

    listOf(0, 10, 20, 30, 40, 50, 60).forEach { value ->
        val style = TextStyle(
            color = zoneColorFor(value),
            fontSize = LargeTextSize,
            fontWeight = FontWeight.ExtraBold,
            fontFamily = TextFamily,
        )
        // Labels are measured on every pass and centred on their gaugePoint position by half their
        // measured size.
        val result = textMeasurer.measure(
            value.toString(),
            style = style,
        )
        val position = RideComposables.gaugePoint(maxValue, value.toFloat(), labelRadius - strokeWidth - 18.dp.toPx(), center)
        drawText(
            textLayoutResult = result,
            topLeft = Offset(
                position.x - result.size.width / 2f,
                position.y - result.size.height / 2f,
            ),
        )
    }

    val needleLength = labelRadius - strokeWidth - 30.dp.toPx()
    val needleEnd = Offset(
        center.x + (cos(endAngle) * needleLength).toFloat(),
        center.y + (sin(endAngle) * needleLength).toFloat(),
    )
    val needleWidth = 12.dp.toPx()
    val perpendicular = Offset(-sin(endAngle).toFloat(), cos(endAngle).toFloat())
    val needle = Path().apply {
        // The needle is a triangle: its tip lies needleLength out along endAngle, and its base
        // corners sit 8dp behind the centre, 0.45 needleWidth to each side along the
        // perpendicular. At maxValue 60 and a value of 30 the sweep is 127.5 degrees, so the
        // needle points at 217.5 degrees, up and to the left.
        moveTo(needleEnd.x, needleEnd.y)
        lineTo(
            center.x + perpendicular.x * needleWidth * 0.45f - cos(endAngle).toFloat() * 8.dp.toPx(),
            center.y + perpendicular.y * needleWidth * 0.45f - sin(endAngle).toFloat() * 8.dp.toPx(),
        )
        lineTo(
            center.x - perpendicular.x * needleWidth * 0.45f - cos(endAngle).toFloat() * 8.dp.toPx(),
            center.y - perpendicular.y * needleWidth * 0.45f - sin(endAngle).toFloat() * 8.dp.toPx(),
        )
        close()
    }
    drawPath(needle, progressColor)
    drawLine(progressColor, center, needleEnd, 3.dp.toPx(), StrokeCap.Round)
    drawCircle(progressColor, 8.dp.toPx(), center)
}
