package app.download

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
import androidx.compose.ui.zIndex
import androidx.lifecycle.viewmodel.compose.viewModel
import app.ride5.RideDashboardViewModel
import app.ride5.RidingDashboardState
import kotlinx.coroutines.CoroutineScope
import posture.calibration.CalibrationContent
import posture.calibration.CalibrationViewModel

/**
 * The posture calibration over the riding dashboard, drawn as the posture calibration screen
 * draws it (the dashboard's own reconnect dialog stays on top). A guide asked for turns into it
 * (ReleaseCoroutine), a dashboard that needs it starts it (FlagCoroutine); a completed one closes,
 * marks the success and resumes a ride paused for it (SyncCoroutine), a timed-out one is dismissed
 * and the ride starts without it (CleanupCoroutine).
 */
@Suppress("UNCHECKED_CAST")
@Composable
fun DashboardPostureCalibration(viewModel: RideDashboardViewModel, uiState: RidingDashboardState) {
    val calibrationViewModel: CalibrationViewModel = viewModel()
    val calibrationState by calibrationViewModel.calibrationState.collectAsState()
    // The steps read these when they run, so they see the latest state.
    val rideState = remember { mutableStateOf(uiState) }
    rideState.value = uiState
    val calibration = remember { mutableStateOf(calibrationState) }
    calibration.value = calibrationState
    LaunchedEffect(uiState.postureCalibrationGuideRequired, block = ReleaseCoroutine(viewModel, rideState, null) as suspend CoroutineScope.() -> Unit)
    LaunchedEffect(uiState.postureCalibrationRequired, block = FlagCoroutine(calibrationViewModel, rideState, null) as suspend CoroutineScope.() -> Unit)
    LaunchedEffect(calibrationState.completed, block = SyncCoroutine(calibrationViewModel, viewModel, calibration, null) as suspend CoroutineScope.() -> Unit)
    LaunchedEffect(calibrationState.timedOut, block = CleanupCoroutine(calibrationViewModel, viewModel, calibration, null) as suspend CoroutineScope.() -> Unit)
    if (!uiState.postureCalibrationRequired && !calibrationState.visible) return
    // Above the ride's control bar (zIndex 8), and taking the taps meant for what lies under it.
    Box(Modifier.fillMaxSize().zIndex(9f).pointerInput(Unit) {}.background(Color.White)) {
        CalibrationContent(calibrationState)
    }
}
