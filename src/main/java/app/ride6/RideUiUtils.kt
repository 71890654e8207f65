/*
 * Shares Compose icon lambdas, the ride control bar and pure helpers. The helpers map ride and
 * device status to control decisions, detect page swipes and format stop-upload progress. The
 * swipe fields are process-wide and volatile, so a write on one thread is visible on another, with
 * no locking. The control bar converts its dp sizes to pixels on each composition. It passes them,
 * with derived enabled and transitioning flags, into RideControlBarContent.
 */
package app.ride6

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import app.ride2.DeviceState
import kotlin.math.abs

internal object RideUiUtils {
    /**
     * One set of swipe values serves the whole process rather than each screen.
     */
    @Volatile var swipeStartX = 0f
    @Volatile var swipeDeltaX = 0f
    @Volatile var swipeDeltaY = 0f
    @Volatile var swipeVelocityX = 0f
    @Volatile var swipeConsumed = false

    /** Root-space bounds of the area where an edge swipe on the dashboard may begin. */
    @Volatile var swipeZoneEnabled = false
    /**
     * Each edge is a separate volatile write, so changing the zone is not atomic across the four
     * values.
     */
    @Volatile var swipeZoneLeft = 0f
    @Volatile var swipeZoneTop = 0f
    @Volatile var swipeZoneRight = 0f
    @Volatile var swipeZoneBottom = 0f
    val ellipsisText: @Composable () -> Unit = { Text("\u2026") }

    /**
     * Icons pass a null content description; play, pause, stop and refresh share the 18 dp size.
     */
    val pauseIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.Pause, null, modifier = Modifier.size(18.dp))
    }
    val refreshIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.Refresh, null, modifier = Modifier.size(18.dp))
    }
    val stopIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.Stop, null, modifier = Modifier.size(18.dp))
    }
    val playIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.PlayArrow, null, modifier = Modifier.size(18.dp))
    }
    /**
     * The location icon is smaller, at 14 dp.
     */
    val locationIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.LocationOn, null, modifier = Modifier.size(14.dp))
    }

    // 骑行控制栏：开关与停止按钮，尺寸按当前密度换算为像素
    @Composable
    fun RideControlBar(
        control: RideStatus,
        busy: Boolean,
        flushedChunkCount: Int,
        totalChunkCount: Int,
        onToggle: () -> Unit,
        onStop: () -> Unit,
        modifier: Modifier = Modifier
    ) {
        // Pixel sizes follow the current density; at density 2.0 the 44 dp bar height becomes 88
        // px.
        val density = LocalDensity.current
        val barHeightPx = with(density) { 44.dp.toPx() }
        val gapPx = with(density) { 8.dp.toPx() }
        val trackWidthPx = with(density) { 96.dp.toPx() }
        val iconSizePx = with(density) { 40.dp.toPx() }
        val cornerPx = with(density) { 4.dp.toPx() }
        val paddingPx = with(density) { 20.dp.toPx() }
        val spacingPx = with(density) { 8.dp.toPx() }
        val buttonSizePx = with(density) { 52.dp.toPx() }
        // Only the four in-between statuses count as transitioning; ACTIVE, PAUSED and
        // READY_TO_START do not.
        val transitioning = listOf(RideStatus.STARTING, RideStatus.PAUSING, RideStatus.RESUMING, RideStatus.STOPPING).contains(control)
        // READY_TO_START enables the toggle even while busy, because the or bypasses canToggle's
        // busy check; ACTIVE or PAUSED need busy to be false.
        val toggleEnabled = canToggle(control, false, busy) || control == RideStatus.READY_TO_START
        // The bar fills its parent and is drawn above siblings with a lower zIndex.
        BoxWithConstraints(modifier = modifier.fillMaxSize().zIndex(8f)) {
            RideControlBarContent(
                density, gapPx, trackWidthPx, barHeightPx, paddingPx, cornerPx, spacingPx, buttonSizePx,
                control, busy, toggleEnabled, transitioning, iconSizePx, onToggle, onStop,
                flushedChunkCount, totalChunkCount
            )
        }
    }

    /**
     * STARTING and STOPPING are not in progress, so keepScreenOn is off during those states.
     */
    fun isRideInProgress(control: RideStatus): Boolean =
        listOf(RideStatus.ACTIVE, RideStatus.PAUSED, RideStatus.PAUSING, RideStatus.RESUMING).contains(control)

    /**
     * Either locked or busy blocks the toggle outright; otherwise only ACTIVE and PAUSED can
     * toggle.
     */
    fun canToggle(control: RideStatus, locked: Boolean, busy: Boolean): Boolean =
        !locked && !busy && (control == RideStatus.ACTIVE || control == RideStatus.PAUSED)

    // 设备状态映射为骑行控制状态
    fun controlOf(state: DeviceState): RideStatus = when (state.ordinal) {
        // Mapping uses DeviceState ordinals, so reordering that enum changes the results: ordinals
        // 2 and 4 both map to ACTIVE, 3 maps to PAUSED, and all others, including 0 and 1, map to
        // READY_TO_START.
        2 -> RideStatus.ACTIVE
        3 -> RideStatus.PAUSED
        4 -> RideStatus.ACTIVE
        else -> RideStatus.READY_TO_START
    }

    // 横向滑动判定：起点需离开边缘，且横向为主、距离或速度达到阈值
    fun detectSwipe(startX: Float, dx: Float, dy: Float, velocityX: Float, page: RidePage, config: SwipeConfig): SwipeTarget? {
        // Gestures that begin within edgeMargin of either screen edge are rejected before any
        // distance check.
        val margin = config.edgeMargin
        if (startX < margin) return null
        if (startX > config.width - margin) return null
        val absDx = abs(dx)
        // With directionRatio 2 and dy 50, dx 120 passes because 120 is at least 100, while dx 90
        // fails.
        if (absDx < abs(dy) * config.directionRatio) return null
        val farEnough = absDx >= config.minDistance
        val fastEnough = abs(velocityX) >= config.minVelocity
        // Distance or velocity alone is enough, so a short but fast fling passes.
        if (!farEnough && !fastEnough) return null
        // Page ordinal 0 only accepts a leftward swipe to TO_DATA and ordinal 1 only a rightward
        // swipe to TO_NAV; the opposite direction returns null, and any other ordinal throws
        // NoWhenBranchMatchedException.
        return when (page.ordinal) {
            0 -> if (dx < 0f) SwipeTarget.TO_DATA else null
            1 -> if (dx > 0f) SwipeTarget.TO_NAV else null
            else -> throw NoWhenBranchMatchedException()
        }
    }

    fun stopUploadProgressText(control: RideStatus, flushed: Int, total: Int): String? {
        // A total of 0 yields null rather than showing 0 of 0, and flushed is not checked against
        // total.
        if (control == RideStatus.STOPPING && total > 0) return "\u6b63\u5728\u4e0a\u4f20\u9a91\u884c\u6570\u636e ${flushed}/${total} \u5305"
        return null
    }

    /**
     * A null route state makes the safe call yield null, which is not equal to READY, so the
     * result is false.
     */
    fun isRouteReady(v: RouteRideUiState?): Boolean = v?.mode == GpsState.READY

    const val DEFAULT_PAGE = 0
    const val DEFAULT_TAB = 0
    const val DEFAULT_OFFSET = 0
    const val DEFAULT_INDEX = 0
}
