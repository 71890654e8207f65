package app.ride6

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavHostController
import app.dialog.BleReconnectDialog
import app.ride2.OverlayViewModel
import app.tracks.TrackItem
import kotlinx.coroutines.CoroutineScope
import posture.calibration.CalibrationContent
import posture.calibration.CalibrationViewModel

/**
 * The posture calibration over the riding screen, drawn as the posture calibration screen draws it
 * (its content with the reconnect dialog). A ride that waits for it starts it
 * (PostureResetCoroutine), a guide asked for turns into it (ClearErrorCoroutine); back leaves it:
 * a calibration still running is ended (ResetAction 0), any other is reset (ResetAction 1). The
 * reconnect dialog's device page ends it as well (UrlSubmitAction).
 */
@Suppress("UNCHECKED_CAST")
@Composable
fun RidePostureCalibration(
    navController: NavHostController,
    viewModel: RideViewModel,
    uiState: FreeRideUiState,
    onTrackSelected: (TrackItem) -> Unit,
) {
    val calibrationViewModel: CalibrationViewModel = hiltViewModel()
    val overlayViewModel: OverlayViewModel = hiltViewModel()
    val calibrationState by calibrationViewModel.calibrationState.collectAsState()
    val dialogState by overlayViewModel.overlay.stateFlow.collectAsState()
    // The steps read these when they run, so they see the latest state.
    val rideState = remember { mutableStateOf(uiState) }
    rideState.value = uiState
    val calibration = remember { mutableStateOf(calibrationState) }
    calibration.value = calibrationState
    LaunchedEffect(uiState.postureCalibrationGuideRequired, block = ClearErrorCoroutine(viewModel, rideState, null) as suspend CoroutineScope.() -> Unit)
    LaunchedEffect(uiState.postureCalibrationRequired, block = PostureResetCoroutine(calibrationViewModel, rideState, null) as suspend CoroutineScope.() -> Unit)
    if (!uiState.postureCalibrationRequired && !calibrationState.visible) return
    BackHandler {
        ResetAction(calibrationViewModel, viewModel, if (calibrationState.visible && !calibrationState.completed) 0 else 1)()
    }
    // It takes the taps meant for the riding screen under it.
    Box(Modifier.fillMaxSize().pointerInput(Unit) {}.background(Color.White)) {
        CalibrationContent(calibrationState)
        BleReconnectDialog(dialogState, overlayViewModel.overlay::markPaused, { state ->
            UrlSubmitAction(overlayViewModel, calibrationViewModel, viewModel, onTrackSelected, navController, calibration)(state.deviceSn)
        })
    }
}
