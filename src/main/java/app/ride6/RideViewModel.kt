package app.ride6

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.map.GeoPoint
import app.map.LatLngPoint
import app.map.MapController
import app.map.MapOverlayManager
import app.navigation.RideNavigator
import app.navigation.RouteRideRequest
import app.ride2.DeviceState
import app.ride2.PolylineEncoder
import app.ride2.RideSessionController
import app.ride2.RotatingFileLogger
import app.ride.posture.RideStartRejectedException
import com.valvivio.novuto.core.network.dto.FinishRideRequest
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
    @JvmField var currentLocation: LatLngPoint? = null

    /** Map drawing handle, set once the map is ready. */
    var mapView: MapController? = null

    init {
        // The screen follows the ride the session controller runs, and the tracker's figures.
        viewModelScope.launch {
            activeRideSession.rideActivityFlow.collect { state ->
                val control = RideUiUtils.controlOf(state)
                if (control == RideStatus.ACTIVE && uiState.value.control != RideStatus.ACTIVE) rideStatsStore.start()
                // A start or a finish under way keeps its own state until the session settles.
                _uiState.update {
                    val starting = it.control == RideStatus.STARTING && (state == DeviceState.IDLE || state == DeviceState.STARTING)
                    val stopping = it.control == RideStatus.STOPPING && state == DeviceState.FINISHING
                    if (starting || stopping) it else it.copy(control = control)
                }
            }
        }
        viewModelScope.launch { rideStatsStore.state.collect { stats -> _uiState.update { it.copy(stats = stats) } } }
        // A ride left running (app closed mid-ride) is offered to be continued or ended.
        viewModelScope.launch {
            val restored = activeRideSession.restoreRideState()
            if (restored == DeviceState.ACTIVE || restored == DeviceState.PAUSED) {
                _uiState.update { it.copy(unfinishedRideChoiceRequired = true) }
            }
        }
    }

    /** Back from another screen (calibration, the data page): the session's state is taken again. */
    fun onLifecycleEvent(event: Lifecycle.Event) {
        if (event == Lifecycle.Event.ON_RESUME) applyDeviceState(uiState.value.error)
    }

    /** A location fix from the map: the session records it, and while riding the tracker counts it. */
    fun onLocation(sample: GeoPoint) {
        currentLocation = sample.point
        viewModelScope.launch {
            val result = activeRideSession.onLocationSample(sample, null)
            if (result.state == DeviceState.ACTIVE) rideStatsStore.addSample(sample)
        }
    }

    /** GO: with a bound device the rider picks device or GPS only; else a GPS ride starts. */
    fun onGoClick() {
        if (activeRideSession.hasDevice) {
            _uiState.update { it.copy(deviceAttachChoiceRequired = true) }
        } else {
            startRide(false)
        }
    }

    fun chooseDeviceRide(withDevice: Boolean) {
        _uiState.update { it.copy(deviceAttachChoiceRequired = false) }
        startRide(withDevice)
    }

    fun dismissDeviceChoice() {
        _uiState.update { it.copy(deviceAttachChoiceRequired = false) }
    }

    fun togglePause() {
        viewModelScope.launch {
            val paused = uiState.value.control == RideStatus.PAUSED
            _uiState.update { it.copy(control = if (paused) RideStatus.RESUMING else RideStatus.PAUSING) }
            val result = if (paused) activeRideSession.resumeRide() else activeRideSession.pauseRide()
            if (result.isSuccess) {
                if (paused) rideStatsStore.resume() else rideStatsStore.stop()
            }
            applyDeviceState(result.exceptionOrNull()?.let { it.message ?: if (paused) "继续骑行失败" else "暂停骑行失败" })
        }
    }

    /**
     * Ends the ride with the tracker's figures; the upload progress shows while STOPPING. A finish
     * that fails keeps the ride and offers a retry.
     */
    fun stopRide(gpsSignalLost: Boolean = false) {
        viewModelScope.launch { finishRide(gpsSignalLost) }
    }

    private suspend fun finishRide(gpsSignalLost: Boolean) {
        rideStatsStore.stop()
        val stats = rideStatsStore.state.value
        _uiState.update { it.copy(control = RideStatus.STOPPING, finishRetryPending = false) }
        flowLogger.log("结束骑行 | 距离=${stats.distanceMeters}m 时长=${stats.elapsedSecs}s 信号丢失=$gpsSignalLost")
        // Filtered samples are preferred; the raw ones only when filtering left none.
        val samples = rideStatsStore.getFilteredSamples().ifEmpty { rideStatsStore.getRawSamples() }
        val request = FinishRideRequest(
            activeDurationSec = stats.elapsedSecs,
            distanceM = stats.distanceMeters,
            avgSpeedKmh = rideStatsStore.getAverageSpeed() * 3.6,
            maxSpeedKmh = stats.maxSpeedKmh,
            caloriesKcal = stats.caloriesKcal,
            trackPolyline = PolylineEncoder.buildPolyline(stats.distanceMeters, stats.elapsedSecs, samples),
            trackPointCount = samples.size,
            startLat = samples.firstOrNull()?.latitude,
            startLng = samples.firstOrNull()?.longitude,
            endLat = samples.lastOrNull()?.latitude,
            endLng = samples.lastOrNull()?.longitude,
        )
        val result = activeRideSession.submitFinishRide(request) { progress ->
            _uiState.update {
                it.copy(stopUploadFlushedChunkCount = progress.flushedChunks, stopUploadTotalChunkCount = progress.totalChunks)
            }
        }
        if (result.isSuccess) {
            rideStatsStore.reset()
            _uiState.update { it.copy(saved = true) }
            applyDeviceState(null)
        } else {
            rideStatsStore.resume()
            _uiState.update { it.copy(finishRetryPending = true) }
            applyDeviceState(result.exceptionOrNull()?.message ?: "结束骑行失败")
        }
    }

    fun dismissFinishRetry() {
        _uiState.update { it.copy(finishRetryPending = false) }
    }

    /** The unfinished ride from before: continue it, or end it. */
    fun continuePreviousRide() {
        viewModelScope.launch {
            _uiState.update { it.copy(unfinishedRideChoiceRequired = false, restoringPreviousRide = true) }
            if (activeRideSession.rideActivityFlow.value == DeviceState.PAUSED) activeRideSession.resumeRide()
            rideStatsStore.start()
            _uiState.update { it.copy(restoringPreviousRide = false) }
            applyDeviceState(null)
        }
    }

    fun finishUnfinishedRide() {
        viewModelScope.launch {
            _uiState.update { it.copy(unfinishedRideChoiceRequired = false, endingPreviousRide = true) }
            finishRide(false)
            _uiState.update { it.copy(endingPreviousRide = false) }
        }
    }

    /**
     * True when the bound device has no vehicle type yet: the action ([action], for the log) is
     * dropped and the rider told to finish the setup first. Without a bound device nothing blocks.
     */
    fun checkVehicleSetup(action: String): Boolean {
        if (!activeRideSession.hasDevice || activeRideSession.vehicleType != null) return false
        flowLogger.log("$action | 车辆类型未设置，先完成车辆设置")
        _uiState.update { it.copy(error = "请先完成车辆设置") }
        return true
    }

    /**
     * Starts the ride after the posture step: with the bound device when there is one; the
     * device's calibration is checked at start only when [checkPostureStatus] is set. Every caller
     * keeps the ride ([saveTripRecord] true); the flag goes to the ride-flow log.
     */
    fun launchRide(checkPostureStatus: Boolean, saveTripRecord: Boolean) {
        _uiState.update { it.copy(postureCalibrationChoiceRequired = false) }
        flowLogger.log("开始骑行 | 校准检查=$checkPostureStatus 保存记录=$saveTripRecord")
        viewModelScope.launch {
            _uiState.update { it.copy(error = null, control = RideStatus.STARTING) }
            val route = pendingRouteRequest
            val result = activeRideSession.startRide(activeRideSession.hasDevice, route?.routeKind ?: "free", route?.routeId, !checkPostureStatus)
            onStartResult(result)
        }
    }

    /** A ready route: guidance starts with the ride. */
    fun requestRouteStart(checkPostureStatus: Boolean, saveTripRecord: Boolean) {
        startNavigation()
        launchRide(checkPostureStatus, saveTripRecord)
    }

    /** After a calibration: waits (up to 5 s) for the device to report in, then starts. */
    suspend fun waitDeviceReadyAndStart(checkPostureStatus: Boolean) {
        if (!activeRideSession.isDeviceReadyAfterDelay(5_000L)) {
            flowLogger.log("姿态校准后开骑 | 设备未就绪")
            _uiState.update { it.copy(error = "骑行设备未就绪，请稍后重试") }
            return
        }
        launchRide(checkPostureStatus, true)
    }

    fun clearError() {
        _uiState.update { it.copy(error = null) }
    }

    /** Leaving before a ride: guidance stops and this round's state is dropped. */
    fun leave() {
        embeddedRideNavigator.stopNavigation()
        resetRide()
    }

    /** Back from the screen (the page's route list, the shell): a round not yet riding is dropped. */
    fun resetIfReady() {
        if (isStartable(uiState.value.control)) leave()
    }

    /** The route handed to the screen (nav.toRide); null is a free ride. */
    fun applyNavigationTarget(request: RouteRideRequest?) {
        if (request == pendingRouteRequest) return
        pendingRouteRequest = request
        _uiState.update { it.copy(routeRide = request?.let { RouteRideUiState(NavigationState.READY) }) }
    }

    /**
     * Plans the riding route of the handed request with AMap's navi (PREPARING, then GUIDING or
     * FAILED with the reason).
     */
    fun startNavigation() {
        val request = pendingRouteRequest ?: return
        viewModelScope.launch {
            _uiState.update { it.copy(routeRide = RouteRideUiState(NavigationState.PREPARING)) }
            val start = currentLocation ?: LatLngPoint(request.startLat, request.startLng)
            val result = embeddedRideNavigator.calculateRoute(start, LatLngPoint(request.endLat, request.endLng), request.waypoints)
            if (request != pendingRouteRequest) return@launch
            _uiState.update {
                it.copy(routeRide = RouteRideUiState(
                    if (result.isSuccess) NavigationState.GUIDING else NavigationState.FAILED,
                    error = result.exceptionOrNull()?.let { e -> e.message ?: "骑行路线规划失败" },
                ))
            }
        }
    }

    fun resetCompass() {
        mapView?.setHeading(0f)
    }

    fun recenter() {
        currentLocation?.let { mapView?.moveCameraTo(it) }
    }

    /** The layer button: satellite (AMap type 2) while selected, else the normal map (1). */
    fun setMapLayerSelected(selected: Boolean) {
        (mapView as? MapOverlayManager)?.mapView?.map?.mapType = if (selected) 2 else 1
    }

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
            // A route ride names the route's kind and id; a free ride is "free".
            val route = pendingRouteRequest
            val result = activeRideSession.startRide(withDevice, route?.routeKind ?: "free", route?.routeId, false)
            onStartResult(result)
        }
    }

    /**
     * A device not yet installation-calibrated refuses the start: the rider is offered the
     * calibration instead of an error; any other failure shows its message.
     */
    private fun onStartResult(result: Result<Unit>) {
        val error = result.exceptionOrNull()
        if (error is RideStartRejectedException) {
            _uiState.update { it.copy(installationCalibrationChoiceRequired = true) }
            applyDeviceState(null)
        } else {
            applyDeviceState(error?.let { it.message ?: "开始骑行失败" })
        }
    }

    fun dismissNotice() {
        _uiState.update { it.copy(installationCalibrationChoiceRequired = false) }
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
