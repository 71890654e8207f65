package app.ride2

import android.app.Activity
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.calibration.ActivityCallbackLambda
import app.dialog.BleReconnectDialog
import app.dialog.BleStatus
import app.ride5.RideDashboardViewModel
import app.ride5.RidingDashboardState
import app.ride6.FreeRideSnapshot
import app.ride6.FreeRideUiState
import app.ride6.RideViewModel
import app.theme.mediumTextSize
import app.theme.numberFontFamily
import app.theme.smallTextSize
import com.valvivio.novuto.ble.CalibratingActivity
import com.valvivio.novuto.calibration.PostureCalibrationActivity
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.runBlocking
import posture.calibration.CalibrationContent

/**
 * Shared two-argument lambda body; the behaviour is selected by [switchId]. Cases 1, 2, 3, 6 and 7
 * are screen content, drawn by [invoke] with no arguments.
 */
class CalibrationContentLambda(
    val capturedArg: Any?,
    val switchId: Int,
) : (Any?, Any?) -> Any? {
    /** The posture calibration screen's content (case 3). */
    constructor(activity: PostureCalibrationActivity) : this(activity, 3)

    /**
     * switchId fixes the runtime types of p1, p2 and capturedArg. A wrong pairing fails with
     * ClassCastException at the first cast. Case 0 returns a computed value; every other
     * case returns out.
     */
    override operator fun invoke(p1: Any?, p2: Any?): Any? {
        val out: Any? = Unit
        when (switchId) {
            0 -> {
                // p1 must be a Double and p2 a Long. The blocking result must be a Number, and it
                // is narrowed to Float.
                val timeMs = p1 as Double
                val dtMs = p2 as Long
                val processor = capturedArg as RideSampleProcessor
                // Runs the suspend body to completion on the calling thread
                return (runBlocking { processor.process(timeMs, dtMs) } as Number).toFloat()
            }
            5 -> {
                val locationChangedMs = p1 as Int
                val isPointVisible = p2 as Int
                val vm = capturedArg as RideDashboardViewModel
                val expectedRev = vm.uiState
                // Every pass copies from a fresh read, and only the two fields passed in change.
                // The loop returns only once compareAndSet accepts the (read, copy) pair. While it
                // returns false it keeps retrying with no limit.
                while (true) {
                    val currentRev = expectedRev.value
                    val nextRev = (currentRev as RidingDashboardState).copy(
                        stopUploadFlushedChunkCount = locationChangedMs,
                        stopUploadTotalChunkCount = isPointVisible
                    )
                    if (expectedRev.compareAndSet(currentRev, nextRev)) return out
                }
            }
            8 -> {
                val delta = p2 as Float
                val sum = capturedArg as Ref.FloatRef
                // p1 is ignored, and each p2 is added into the captured FloatRef, so the sum is
                // visible to whoever holds the ref. Example: deltas 0.5 and 1.25 raise element by
                // 1.75.
                sum.element += delta
                return out
            }
            else -> {
                val timerTicks = p1 as Int
                val distanceMeters = p2 as Int
                val vm = capturedArg as RideViewModel
                val expectedRev = vm.uiState
                // Same retry pattern as case 5. Only the two upload chunk counts change, and
                // every other field comes from the latest read.
                while (true) {
                    val currentRev = expectedRev.value
                    val nextRev = (currentRev as FreeRideUiState).copy(
                        stopUploadFlushedChunkCount = timerTicks,
                        stopUploadTotalChunkCount = distanceMeters
                    )
                    if (expectedRev.compareAndSet(currentRev, nextRev)) return out
                }
            }
        }
    }

    @Composable
    operator fun invoke() {
        val modifier = Modifier
        when (switchId) {
            1 -> {
                val f = 6f
                val mod = modifier.padding(horizontal = 8.dp, vertical = f.dp)
                val verticalAlignment = Alignment.CenterVertically
                val arrangement = Arrangement.spacedBy(f.dp)
                // The same connected flag drives both the badge and the status text below, so
                // exactly one of the two is visible.
                val status = capturedArg as BleStatus
                Row(mod, arrangement, verticalAlignment) {
                    val boxMod = modifier.size(28.dp)
                    Box(boxMod) {
                        Image(
                            painterResource(2131165420), stringResource(2131689783),
                            modifier.size(24.dp).align(Alignment.Center)
                        )
                        if (!status.connected) {
                            // Flashing warning badge while disconnected
                            // Alpha runs between 1.0 and 0.15 and is only created while disconnected.
                            val alpha = rememberInfiniteTransition("bleWarningFlash").animateFloat(
                                1.0f, 0.15f,
                                infiniteRepeatable(tween(500), RepeatMode.Reverse), "bleWarningAlpha"
                            )
                            Image(
                                painterResource(2131165421), null,
                                modifier.size(12.dp).align(Alignment.TopEnd).alpha(alpha.value)
                            )
                        }
                    }
                    // The text appears only while connected, the opposite of the warning badge.
                    if (status.connected) {
                        Text(
                            stringResource(2131689782), color = Color(0xFF3F557B), fontSize = smallTextSize,
                            fontWeight = FontWeight.SemiBold, maxLines = 1
                        )
                    }
                }
            }
            2 -> {
                // CalibratingActivity's content: its reconnect controller's dialog. Closing it
                // abandons the calibration; the device page ends it in MainActivity.
                val ref = capturedArg as CalibratingActivity
                val state = ref.bleReconnectOverlay.stateFlow.collectAsState()
                MaterialTheme {
                    // RouteLambda kind 2 draws the sheet (BleReconnectDialog) from this state.
                    RouteLambda(2, ref, state)(currentComposer, 0)
                }
            }
            3 -> {
                val ref = capturedArg as PostureCalibrationActivity
                val sessionState by ref.calibrationViewModel.calibrationState.collectAsState()
                val controller = ref.stateViewModel.overlay
                val dialogState by controller.stateFlow.collectAsState()
                // The flag is created once with the value false and stored. Later passes get
                // the same object back.
                var shouldFlush by remember { mutableStateOf(false) }
                // PostureStartEffect: runs each time the screen enters the composition and opens
                // the calibration.
                // A finished one keeps its result (the screen composed again after a configuration change).
                LaunchedEffect(Unit) {
                    if (ref.calibrationViewModel.calibrationState.value.completed) return@LaunchedEffect
                    ref.calibrationViewModel.startPostureCalibration()
                }
                val pointsFlushCallback = sessionState.completed
                // PostureResultEffect: rerun when the result changes; a completed calibration is
                // reported to the caller once.
                LaunchedEffect(pointsFlushCallback) {
                    if (pointsFlushCallback && !shouldFlush) {
                        shouldFlush = true
                        ref.setResult(Activity.RESULT_OK)
                    }
                }
                Box(modifier) {
                    // The dialog is emitted after the calibration content inside the same box.
                    CalibrationContent(sessionState)
                    // The bound reference gives BleReconnectDialog its onDismiss.
                    val onDismiss = controller::markPaused
                    // The fixed argument 9 is passed every time.
                    val onAction = ActivityCallbackLambda(ref, 9)
                    BleReconnectDialog(dialogState, onDismiss, onAction)
                }
            }
            6 -> {
                val columnMod = modifier.fillMaxSize().padding(horizontal = 10.dp, vertical = 6.dp)
                val arrangement = Arrangement.Center
                Column(columnMod, arrangement, Alignment.Start) {
                    val timer = stringResource(2131689786)
                    val distanceByMeters = mediumTextSize
                    val fontWeight = FontWeight.SemiBold
                    val valueColor = accentColor
                    IconLabel(timer, 2131165423, valueColor, distanceByMeters, null, fontWeight)
                    val alignment = Alignment.Bottom
                    val spacing = 2f
                    val rowMod = modifier.padding(top = spacing.dp)
                    Row(rowMod, Arrangement.Start, alignment) {
                        // A null bpm renders "--", and 72 renders "72".
                        val bpm = capturedArg as Int?
                        val bpmText = bpm?.toString() ?: "--"
                        Text(
                            bpmText, color = valueColor, fontSize = 22.sp, fontWeight = FontWeight.Bold,
                            fontFamily = numberFontFamily, maxLines = 1
                        )
                        val unit = stringResource(2131689787)
                        val unitSize = smallTextSize
                        Text(
                            unit, modifier.padding(start = spacing.dp, bottom = spacing.dp),
                            color = mutedColor, fontSize = unitSize, maxLines = 1
                        )
                    }
                }
            }
            7 -> {
                val alignment = Alignment.CenterHorizontally
                val columnMod = modifier.padding(top = 10.dp, bottom = 16.dp)
                Column(columnMod, Arrangement.Top, alignment) {
                    val handleMod = modifier.width(40.dp).height(4.dp)
                    val handleShape = CircleShape
                    BoxSpacer(handleMod.background(handleColor, handleShape))
                    val fillMod = modifier.fillMaxWidth()
                    val horizontal = 18f
                    val rowMod = fillMod.padding(start = horizontal.dp, top = 12.dp, end = horizontal.dp)
                    val arrangement = Arrangement.SpaceBetween
                    Row(rowMod, arrangement, Alignment.Top) {
                        val state = capturedArg as FreeRideSnapshot
                        MetricCard(formatCalories(state.caloriesKcal), stringResource(2131689812))
                        // String.format with no locale uses the default locale. For example, 23.46
                        // gives "23.5", or "23,5" where the comma is the decimal separator.
                        MetricCard(String.format("%.1f", state.maxSpeedKmh), stringResource(2131689814))
                        MetricCard(formatDistance(state.distanceMeters, true), stringResource(2131689813))
                    }
                }
            }
        }
    }
}

/**
 * The calibrating screen's prompt keeps the calibration on its continue button (kind 2): the dialog
 * closes itself and nothing else runs.
 */
fun CalibrationContentLambda(switchId: Int): () -> Unit = { }

/** The installation calibrating screen's Compose part: case 2 of [CalibrationContentLambda]. */
@Composable
fun CalibratingContent(activity: CalibratingActivity) {
    CalibrationContentLambda(activity, 2)()
}

/** Case 0's source of a ride sample: a value computed, suspending, for a time and its step. */
fun interface RideSampleProcessor {
    suspend fun process(timeMs: Double, dtMs: Long): Number
}

private val accentColor = Color(0xFF0068FF)
private val mutedColor = Color(0xFF8A8F98)
private val handleColor = Color(0xFFD8DCE2)

/** An icon from [iconRes] before [text], in [color] and at [fontSize]. */
@Composable
private fun IconLabel(text: String, iconRes: Int, color: Color, fontSize: TextUnit, modifier: Modifier?, fontWeight: FontWeight) {
    Row(modifier ?: Modifier, Arrangement.spacedBy(4.dp), Alignment.CenterVertically) {
        Image(painterResource(iconRes), null, Modifier.size(16.dp))
        Text(text, color = color, fontSize = fontSize, fontWeight = fontWeight, maxLines = 1)
    }
}

/** An empty box drawn by its [modifier] alone, such as the sheet's drag handle. */
@Composable
private fun BoxSpacer(modifier: Modifier) {
    Box(modifier)
}

/** One ride figure: its [value] above its [label]. */
@Composable
private fun MetricCard(value: String, label: String) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(value, fontSize = 20.sp, fontWeight = FontWeight.Bold, fontFamily = numberFontFamily, maxLines = 1)
        Text(label, color = mutedColor, fontSize = smallTextSize, maxLines = 1)
    }
}

private fun formatCalories(kcal: Int): String = kcal.toString()

/** Meters as kilometres with two decimals, "1.25" for 1250, with the unit when [withUnit]. */
private fun formatDistance(meters: Int, withUnit: Boolean): String {
    val km = String.format("%.2f", meters / 1000.0)
    return if (withUnit) "$km km" else km
}
