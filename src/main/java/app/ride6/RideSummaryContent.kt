/*
 * Lays out the free-ride screen in one full-size Box. A top column holds a drag handle and a 190
 * dp speed ring with the current speed inside. A bottom row shows distance, duration and calories,
 * and ModeSelector is overlaid at the bottom edge. state, showStats, both resource ids and the
 * three click callbacks pass straight through to ModeSelector. stats feeds the ring drawing, the
 * speed text and the bottom row.
 */
package app.ride6

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import app.theme.CaptionFontSize
import app.theme.NumberFontFamily as AppFontFamily
import app.ride6.ColorAccent as HandleColor
import app.ride6.ColorText as SubtitleColor
import app.ride6.formatDuration as formatDurationOptionalHours
import com.valvivio.novuto.R

@Composable
internal fun RideSummaryContent(
    state: RideStatus,
    showStats: Boolean,
    titleRes: Int,
    bodyRes: Int,
    onStartClick: () -> Unit,
    onPauseClick: () -> Unit,
    onFinishClick: () -> Unit,
    stats: FreeRideSnapshot
) {
    Box(modifier = Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .fillMaxWidth()
                .padding(top = 6.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Drag handle
            Spacer(
                modifier = Modifier
                    .width(40.dp)
                    .height(4.dp)
                    .background(HandleColor, CircleShape)
            )
            // The draw lambda is remembered with stats as its key, so a new lambda is created only
            // when stats changes. drawSpeedRing paints behind the speed text.
            Box(
                modifier = Modifier
                    .padding(top = 4.dp)
                    .size(190.dp)
                    .drawBehind(remember<DrawScope.() -> Unit>(stats) { { drawSpeedRing(stats) } }),
                contentAlignment = Alignment.Center
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // "%.1f" keeps one decimal, so 23.46 shows as "23.5". It uses the default
                    // locale, so the separator may be a comma.
                    Text(
                        text = "%.1f".format(stats.speedKmh),
                        color = Color.White,
                        fontSize = 45.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = AppFontFamily
                    )
                    Text(
                        text = stringResource(R.string.free_ride_speed),
                        color = SubtitleColor,
                        fontSize = CaptionFontSize
                    )
                }
            }
        }
        // The row and ModeSelector align to the same bottom edge. The 86 dp bottom padding lifts
        // the row above that edge.
        Row(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .padding(start = 18.dp, end = 18.dp, bottom = 86.dp),
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            // Distance comes from distanceMeters via formatDistanceKm. Duration is formatted from
            // elapsedSecs with false as the second argument.
            LabeledText(text = formatDistanceKm(stats.distanceMeters), label = stringResource(R.string.free_ride_distance))
            LabeledText(text = formatDurationOptionalHours(stats.elapsedSecs, false), label = stringResource(R.string.free_ride_duration))
            // Calories are shown as the raw value, with no unit or number formatting.
            LabeledText(text = "${stats.caloriesKcal}", label = stringResource(R.string.free_ride_calories))
        }
        // ModeSelector is the last child of the Box, so it draws over anything above it. Its zero
        // bottom padding leaves it flush with the bottom edge.
        ModeSelector(
            state = state,
            showStats = showStats,
            titleRes = titleRes,
            bodyRes = bodyRes,
            onStartClick = onStartClick,
            onPauseClick = onPauseClick,
            onFinishClick = onFinishClick,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 0.dp)
        )
    }
}
