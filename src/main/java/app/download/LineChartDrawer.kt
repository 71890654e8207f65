/*
 * Builds a draw lambda for a small line chart: horizontal grid lines, axis labels in a left margin
 * matched to maxY, 0 and minY, then the data as a polyline across the remaining width. Every
 * vertical position comes from RideComposables.pixelOffset with the same minY, maxY and range.
 */
package app.download

import androidx.compose.runtime.Composable
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.unit.dp
import app.theme.AccentColor

@Composable
internal fun LineChartDrawer(
    maxY: Float,
    minY: Float,
    gridValues: List<Float>,
    labels: List<String>,
    dataValues: List<Float>,
    textMeasurer: TextMeasurer,
    labelStyle: TextStyle,
): DrawScope.() -> Unit = drawChart@{
    if (size.height <= 0f || size.width <= 0f) return@drawChart

    // A span of 0.001 or less, inverted spans included, is replaced by 1 before being passed on as
    // range.
    val range = (maxY - minY).takeIf { it > 0.001f } ?: 1f

    val padLeft = ChartLabelWidth.toPx()
    val chartWidth = (size.width - padLeft).coerceAtLeast(1f)
    // Axis labels sit at the top, the zero line and the bottom of the chart.
    val labelValues = listOf(maxY, 0f, minY)
    gridValues.forEach { value ->
        val y = RideComposables.pixelOffset(minY, maxY, this, range, value)
        // The zero line is darker and 1.5dp thick, while the other grid lines are lighter at 1dp.
        drawLine(
            color = if (value == 0f) Color(0xFFB8C0CC) else Color(0xFFE8EEF5),
            start = Offset(padLeft, y),
            end = Offset(size.width, y),
            strokeWidth = if (value == 0f) 1.5f.dp.toPx() else 1.dp.toPx(),
        )
    }

    labels.forEachIndexed { index, label ->
        val result = textMeasurer.measure(
            label,
            style = labelStyle,
        )
        // Labels pair with labelValues by index, and any label past the third is placed at 0.
        val value = labelValues.getOrElse(index) { 0f }
        val y = RideComposables.pixelOffset(minY, maxY, this, range, value)
        // The first label hangs below its line, the last sits on top of it and any others are
        // centred. All are then clamped to stay inside the canvas.
        val yPos = when (index) {
            0 -> y
            labels.lastIndex -> y - result.size.height
            else -> y - result.size.height / 2f
        }.coerceIn(0f, (size.height - result.size.height).coerceAtLeast(0f))
        drawText(
            textLayoutResult = result,
            topLeft = Offset(
                x = (padLeft - 4.dp.toPx() - result.size.width).coerceAtLeast(0f),
                y = yPos,
            ),
        )
    }

    // Empty data becomes two zeros, so a flat line at 0 is still drawn. spacing splits chartWidth
    // into size - 1 gaps, so 300 px over 4 points gives 100 px.
    val points = if (dataValues.isEmpty()) listOf(0f, 0f) else dataValues
    val spacing = chartWidth / (points.size - 1).coerceAtLeast(1)
    // A single value has no segment, so it is drawn as a dot in the middle.
    if (points.size == 1) {
        drawCircle(
            color = AccentColor,
            radius = 3.dp.toPx(),
            center = Offset(padLeft + chartWidth / 2f, RideComposables.pixelOffset(minY, maxY, this, range, points.first())),
        )
    } else {
        // windowed(2) yields each neighbouring index pair, and each pair gets one segment.
        points.indices.windowed(2).forEach { (start, end) ->
            drawLine(
                AccentColor,
                start = Offset(padLeft + start * spacing, RideComposables.pixelOffset(minY, maxY, this, range, points[start])),
                end = Offset(padLeft + end * spacing, RideComposables.pixelOffset(minY, maxY, this, range, points[end])),
                strokeWidth = 2.dp.toPx(),
                cap = StrokeCap.Round,
            )
        }
    }
}
