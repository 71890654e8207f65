package app.ride6

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// The parts of the full-screen ride sheet (RideSummaryContent) that it calls beside the screen's own.

/** The speed ring: a 270° track with the current speed's share of the top speed ridden so far. */
fun DrawScope.drawSpeedRing(stats: FreeRideSnapshot) {
    val stroke = 10.dp.toPx()
    val topLeft = Offset(stroke / 2, stroke / 2)
    val arcSize = Size(size.width - stroke, size.height - stroke)
    drawArc(ColorPrimary, 135f, 270f, false, topLeft, arcSize, style = Stroke(stroke, cap = StrokeCap.Round))
    val share = if (stats.maxSpeedKmh > 0.0) (stats.speedKmh / stats.maxSpeedKmh).coerceIn(0.0, 1.0) else 0.0
    drawArc(Color(0xFF0877FF), 135f, (270 * share).toFloat(), false, topLeft, arcSize, style = Stroke(stroke, cap = StrokeCap.Round))
}

/**
 * The sheet's control: the title and body texts ([titleRes], [bodyRes]) while [showStats] is off,
 * and the ride's buttons for [state] (start before a ride, pause or go on, and finish).
 */
@Composable
fun ModeSelector(
    state: RideStatus,
    showStats: Boolean,
    titleRes: Int,
    bodyRes: Int,
    onStartClick: () -> Unit,
    onPauseClick: () -> Unit,
    onFinishClick: () -> Unit,
    modifier: Modifier,
) {
    Column(modifier = modifier.fillMaxWidth().padding(horizontal = 18.dp), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        if (!showStats) {
            Text(stringResource(titleRes), color = Color.White, fontSize = 16.sp)
            Text(stringResource(bodyRes), color = ColorText, fontSize = 13.sp)
        }
        RideActionButtons(state, false, if (state == RideStatus.READY_TO_START) onStartClick else onPauseClick, onFinishClick, Modifier.fillMaxWidth())
    }
}
