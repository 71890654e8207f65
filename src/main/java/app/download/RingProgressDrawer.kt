/*
 * Builds a draw lambda for a small round indicator on a white disc. With progress it shows a faint
 * ring and an accent arc; otherwise it shows a solid accent disc.
 */
package app.download

import androidx.compose.runtime.Composable
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import app.theme.AccentColor

@Composable
internal fun RingProgressDrawer(hasProgress: Boolean, progress: Float): DrawScope.() -> Unit = {
    val stroke = 3.dp.toPx()
    val radius = (size.minDimension - stroke) / 2f
    val center = Offset(size.width / 2f, size.height / 2f)
    drawCircle(Color.White, radius, center)
    if (hasProgress) {
        drawCircle(AccentColor.copy(alpha = 0.18f), radius, center, style = Stroke(stroke))
        if (progress > 0f) {
            // The arc starts at 12 o'clock (-90 degrees) and runs clockwise, so progress 0.25
            // sweeps 90 degrees to 3 o'clock. The radius is inset by half a stroke so the ring
            // stays inside the canvas.
            drawArc(
                color = AccentColor,
                startAngle = -90f,
                sweepAngle = 360f * progress,
                useCenter = false,
                topLeft = center - Offset(radius, radius),
                size = Size(radius * 2, radius * 2),
                style = Stroke(stroke, cap = StrokeCap.Round),
            )
        }
    } else {
        drawCircle(AccentColor, radius, center)
    }
}
