@file:JvmName("RideScreenKt")
@file:JvmMultifileClass

package app.ride6

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valvivio.novuto.R
import java.util.Locale

// The ride sheet's figures and control buttons, parts of RideScreenKt that RideScreenKt.kt calls.

/** Pixel thresholds of the edge and sheet swipes (see swipeGestureMetrics), read under the screen's names. */
typealias SwipeGestureMetrics = PageSwitchSwipeSpec

val PageSwitchSwipeSpec.edgeWidth: Float get() = edgeExclusionPx
val PageSwitchSwipeSpec.minSwipeDistance: Float get() = minDistancePx
val PageSwitchSwipeSpec.screenWidth: Float get() = screenWidthPx

/** Distance, duration and speed of the ride, as the tracker last counted them. */
@Composable
fun RideStatsSummary(stats: FreeRideSnapshot) {
    Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp), horizontalArrangement = Arrangement.SpaceBetween) {
        LabeledText(formatDistanceKm(stats.distanceMeters), stringResource(R.string.free_ride_distance))
        LabeledText(formatDuration(stats.elapsedSecs), stringResource(R.string.free_ride_duration))
        LabeledText(String.format(Locale.ROOT, "%.1f", stats.speedKmh), stringResource(R.string.free_ride_speed))
    }
}

/** The label of a state between two others; STOPPING shows the upload's progress when known. */
fun transitionLabel(control: RideStatus, progress: Int, progressMax: Int): String =
    RideUiUtils.stopUploadProgressText(control, progress, progressMax) ?: when (control) {
        RideStatus.STARTING -> "正在开始骑行…"
        RideStatus.PAUSING -> "正在暂停…"
        RideStatus.RESUMING -> "正在继续骑行…"
        else -> "正在结束骑行…"
    }

@Composable
fun RideTransitionStatus(label: String, modifier: Modifier) {
    Box(modifier = modifier.height(56.dp), contentAlignment = Alignment.Center) {
        Text(label, color = Color.White, fontSize = 15.sp)
    }
}

/** The primary button (start, pause or continue) and, once riding, the stop button. */
@Composable
fun RideActionButtons(control: RideStatus, hasRoute: Boolean, onPrimary: () -> Unit, onStop: () -> Unit, modifier: Modifier) {
    val primary = when (control) {
        RideStatus.READY_TO_START -> if (hasRoute) "开始导航骑行" else "开始骑行"
        RideStatus.PAUSED -> "继续"
        else -> "暂停"
    }
    Row(modifier = modifier, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        RideSheetButton(primary, Color(0xFF0877FF), onPrimary, Modifier.weight(1f))
        if (control == RideStatus.ACTIVE || control == RideStatus.PAUSED) {
            RideSheetButton("结束", Color(0xFFE53935), onStop, Modifier.weight(1f))
        }
    }
}

@Composable
private fun RideSheetButton(text: String, color: Color, onClick: () -> Unit, modifier: Modifier) {
    Surface(modifier = modifier.height(52.dp).clickable(onClick = onClick), shape = RoundedCornerShape(26.dp), color = color) {
        Box(contentAlignment = Alignment.Center) {
            Text(text, color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        }
    }
}
/** The ride figures the status card shows. */
typealias RideStats = FreeRideSnapshot
