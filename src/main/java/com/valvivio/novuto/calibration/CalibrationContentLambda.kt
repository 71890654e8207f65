package com.valvivio.novuto.calibration

import android.app.Activity
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import app.calibration.openDevicePage
import app.dialog.BleReconnectDialog
import posture.calibration.CalibrationContent

/**
 * The posture calibration screen's content: case 3 of the merged lambda group
 * app/ride2/CalibrationContentLambda.kt (whose other cases belong to the ride screens), written as
 * a composable.
 */
class CalibrationContentLambda(private val ref: PostureCalibrationActivity) {
    @Composable
    operator fun invoke() {
        val sessionState by ref.calibrationViewModel.calibrationState.collectAsState()
        val controller = ref.stateViewModel.overlay
        val dialogState by controller.stateFlow.collectAsState()
        // The flag is created once with the value false and stored.
        var shouldFlush by remember { mutableStateOf(false) }
        // PostureStartEffect: runs once when the screen enters the composition and opens the
        // calibration.
        LaunchedEffect(ref) {
            ref.calibrationViewModel.startPostureCalibration()
        }
        val pointsFlushCallback = sessionState.completed
        // PostureResultEffect: rerun when the result changes; a completed calibration is reported
        // to the caller once.
        LaunchedEffect(pointsFlushCallback, ref) {
            if (pointsFlushCallback && !shouldFlush) {
                shouldFlush = true
                ref.setResult(Activity.RESULT_OK)
            }
        }
        Box {
            // The dialog is emitted after the calibration content inside the same box.
            CalibrationContent(sessionState)
            BleReconnectDialog(
                dialogState,
                controller::markPaused,
                { state -> openDeviceDetail(ref, state.deviceSn) },
            )
        }
    }
}

/**
 * The reconnect dialog's device page: the calibration ride is ended first, then MainActivity shows
 * the device's page (ActivityCallbackLambda(ref, 9)).
 */
private fun openDeviceDetail(activity: PostureCalibrationActivity, address: String?) {
    activity.stateViewModel.overlay.markPaused()
    activity.calibrationViewModel.endRide()
    activity.openDevicePage(address)
}
