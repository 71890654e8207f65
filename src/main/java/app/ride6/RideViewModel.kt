package app.ride6

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.map.LatLngPoint
import app.map.MapController
import app.navigation.RideNavigator
import app.navigation.RouteRideRequest
import app.ride2.DeviceState
import app.ride2.RideSessionController
import app.ride2.RotatingFileLogger
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * View model of the riding screen (free ride and route ride). It holds the screen's one state,
 * FreeRideUiState, and drives the ride session, the GPS track store and the embedded route
 * navigator; the steps of the start, calibration and route flows live in the RideViewModel.x
 * files beside this one.
 */
@HiltViewModel
class RideViewModel @Inject constructor(
    val activeRideSession: RideSessionController,
    val rideStatsStore: FilteredLocationTracker,
    val embeddedRideNavigator: RideNavigator,
    val flowLogger: RotatingFileLogger,
) : ViewModel() {

    /** The screen state; flows and Java callers update it in place. */
    val _uiState: MutableStateFlow<FreeRideUiState> = MutableStateFlow(initialState())

    val uiState: MutableStateFlow<FreeRideUiState> get() = _uiState

    val _state: MutableStateFlow<FreeRideUiState> get() = _uiState

    /** The ride-flow log; some steps name it rideLog or flowLogLogger. */
    val rideLog: RotatingFileLogger get() = flowLogger

    val flowLogLogger: RotatingFileLogger get() = flowLogger

    /** Session state of the ride as the session controller reports it. */
    val deviceState: DeviceState get() = activeRideSession.rideActivityFlow.value

    /** Session state kept from before a posture calibration that was started mid-ride. */
    var previousRideState: DeviceState? = null
    var resumeHandled = false
    var resumePending = false
    var calibrationPending = false
    var pendingRecording = false
    var pendingCalibration = false
    var pendingSensorCheck = false
    var pendingStartAfterCalibration = false
    var restoringSessionState = false

    /** Device-state updates reach the screen only while this is set. */
    var trackingDeviceState = true

    /** The five-second auto-skip of the posture calibration choice. */
    var navigationStartJob: Job? = null
    var locationJob: Job? = null

    /** Route request being planned; a result for any other request is dropped. */
    var pendingRouteRequest: RouteRideRequest? = null

    /** Last WGS-84 position the screen received. */
    var currentLocation: LatLngPoint? = null

    /** Map drawing handle, set once the map is ready. */
    var mapView: MapController? = null

    /**
     * Takes the ride control state from the session and shows error (null clears it).
     */
    fun applyDeviceState(error: String?) {
        val control = RideUiUtils.controlOf(activeRideSession.rideActivityFlow.value)
        _uiState.update { it.copy(error = error, control = control) }
    }

    fun onDeviceStateChanged(error: String?) {
        applyDeviceState(error)
    }

    /**
     * Starts a ride, with the bound device or GPS only. STARTING shows until the session answers;
     * a failure puts its message into error.
     */
    fun startRide(withDevice: Boolean) {
        viewModelScope.launch {
            _uiState.update { it.copy(error = null, control = RideStatus.STARTING) }
            flowLogger.log("开始骑行 | 设备=$withDevice")
            val result = activeRideSession.startRide(withDevice, "ride_screen", null, false)
            applyDeviceState(result.exceptionOrNull()?.let { it.message ?: "开始骑行失败" })
        }
    }

    /** Clears this round's track and readout and puts the screen back before a ride. */
    fun resetRide() {
        rideStatsStore.reset()
        pendingRouteRequest = null
        previousRideState = null
        resumePending = false
        _uiState.value = initialState()
    }

    override fun onCleared() {
        navigationStartJob?.cancel()
        locationJob?.cancel()
        embeddedRideNavigator.stopNavigation()
        super.onCleared()
    }

    companion object {
        fun initialState(): FreeRideUiState = FreeRideUiState(
            stats = FreeRideSnapshot(),
            error = null,
            saved = false,
            control = RideStatus.READY_TO_START,
            finishRetryPending = false,
            localSaveRetryPending = false,
            recoveryPending = false,
            stopUploadFlushedChunkCount = 0,
            stopUploadTotalChunkCount = 0,
            postureCalibrationChoiceRequired = false,
            installationCalibrationChoiceRequired = false,
            postureCalibrationCountdownRequired = false,
            postureCalibrationGuideRequired = false,
            postureCalibrationSuccessRequired = false,
            postureCalibrationRequired = false,
            deviceAttachChoiceRequired = false,
            connectionRequiredForCalibration = false,
            unfinishedRideChoiceRequired = false,
            restoringPreviousRide = false,
            endingPreviousRide = false,
            openRecoveredRideScreen = false,
            routeRide = null,
            routeJoinChoiceRequired = false,
        )
    }
}
