package app.ride6

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.BiasAlignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.sp

/**
 * Body of RideUiUtils.RideControlBar: the pause/resume toggle and the stop button side by side,
 * with the upload progress of a stopping ride above them. Sizes come in as pixels.
 */
@Composable
internal fun RideControlBarContent(
    density: Density,
    gapPx: Float,
    trackWidthPx: Float,
    barHeightPx: Float,
    paddingPx: Float,
    cornerPx: Float,
    spacingPx: Float,
    buttonSizePx: Float,
    control: RideStatus,
    busy: Boolean,
    toggleEnabled: Boolean,
    transitioning: Boolean,
    iconSizePx: Float,
    onToggle: () -> Unit,
    onStop: () -> Unit,
    flushedChunkCount: Int,
    totalChunkCount: Int,
) {
    // Docked on the right at 72% of the height (SwipeDockSuspend), clear of the top bar.
    with(density) {
        Box(Modifier.fillMaxSize(), contentAlignment = BiasAlignment(1f, 0.44f)) {
            Column(
                modifier = Modifier.padding(paddingPx.toDp()),
                verticalArrangement = Arrangement.spacedBy(spacingPx.toDp()),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                RideUiUtils.stopUploadProgressText(control, flushedChunkCount, totalChunkCount)?.let {
                    Text(it, color = Color(0xFF6B7280), fontSize = 12.sp)
                }
                Row(
                    horizontalArrangement = Arrangement.spacedBy(gapPx.toDp()),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // While a transition runs the toggle shows an ellipsis; otherwise pause while
                    // riding and play in every other state.
                    Box(
                        modifier = Modifier
                            .size(trackWidthPx.toDp(), barHeightPx.toDp())
                            .alpha(if (toggleEnabled) 1f else 0.5f)
                            .background(Color(0xFF0877FF), RoundedCornerShape(cornerPx.toDp()))
                            .clickable(enabled = toggleEnabled, onClick = onToggle),
                        contentAlignment = Alignment.Center,
                    ) {
                        Box(Modifier.size(iconSizePx.toDp()), contentAlignment = Alignment.Center) {
                            when {
                                transitioning -> RideUiUtils.ellipsisText()
                                control == RideStatus.ACTIVE -> RideUiUtils.pauseIcon()
                                else -> RideUiUtils.playIcon()
                            }
                        }
                    }
                    // Stop is offered only for a ride in progress, and not while busy or changing state.
                    if (RideUiUtils.isRideInProgress(control)) {
                        val stopEnabled = !busy && !transitioning
                        Box(
                            modifier = Modifier
                                .size(buttonSizePx.toDp())
                                .alpha(if (stopEnabled) 1f else 0.5f)
                                .background(Color(0xFFE53935), RoundedCornerShape(cornerPx.toDp()))
                                .clickable(enabled = stopEnabled, onClick = onStop),
                            contentAlignment = Alignment.Center,
                        ) {
                            RideUiUtils.stopIcon()
                        }
                    }
                }
            }
        }
    }
}
