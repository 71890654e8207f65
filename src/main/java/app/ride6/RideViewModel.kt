package app.ride6

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.map.GeoPoint
import app.map.GpsSignalStatus
import app.map.LatLngPoint
import app.map.LocationSample
import app.map.MapAnnotations
import app.map.MapController
import app.map.MapMode
import app.map.MapOverlayManager
import app.map.TrackingController
import app.support.SharedUtils
import app.ride.ui.ReceiverRouter
import app.util.MiscUtils
import navigation.RouteSelection
import app.calibration.EventCollector
import app.navigation.DeviationMark
import app.navigation.MileageOffsetTracker
import app.navigation.NavEvent
import app.navigation.RouteTrackProgress
import app.navigation.RideNavigator
import app.navigation.RouteRideRequest
import app.ride2.DeviceState
import app.ride2.RideSessionController
import app.ride2.RideSessionPresentation
import app.ride2.RotatingFileLogger
import app.ride3.ConnectionState
import app.time.TimeProvider
import app.tracks.TrackPickerController
import com.valvivio.novuto.core.data.RideRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import posture.calibration.PostureCalibrationSync

/**
 * View model of the riding screen (free ride and route ride). It holds the screen's one state,
 * FreeRideUiState, and the session, tracker and navigator the steps beside this file work on:
 * starting runs StartRideCoroutine, finishing FinishRideSuspend and SaveRideAction, ending the ride
 * left from before FinishPreviousRideCoroutine; RideStateCollector's jobs feed the state from the
 * view model's start.
 */
@HiltViewModel
class RideViewModel @Inject constructor(
    val activeRideSession: RideSessionController,
    val rideStatsStore: FilteredLocationTracker,
    val embeddedRideNavigator: RideNavigator,
    val flowLogger: RotatingFileLogger,
    val rideRepository: RideRepository,
    val timeSource: TimeProvider,
    val postureCalibrator: PostureCalibrationSync,
) : ViewModel() {

    /** The screen state; flows and Java callers update it in place. */
    val _uiState: MutableStateFlow<FreeRideUiState> = MutableStateFlow(initialState())

    val uiState: MutableStateFlow<FreeRideUiState> get() = _uiState

    val _state: MutableStateFlow<FreeRideUiState> get() = _uiState

    /** The ride-flow log; some steps name it rideLog or flowLogLogger. */
    val rideLog: RotatingFileLogger get() = flowLogger

    val flowLogLogger: RotatingFileLogger get() = flowLogger

    /** The tracker under the name the route guidance uses. */
    val positioningPipeline: FilteredLocationTracker get() = rideStatsStore

    /** Session state of the ride as the session controller last reported it (RideStateCollector, ApplyStateJob). */
    var deviceState: DeviceState? = null

    /** What the view model takes from the session at its start and follows (ApplyStateJob, the collectors). */
    val repository = RideRecoveryRepository(activeRideSession, rideStatsStore)

    /**
     * Set once the start found no ride left from before (ApplyStateJob), or the rider chose what to
     * do with it: the session's states reach the screen from then on (trackingDeviceState).
     */
    var stateResolved: Boolean
        get() = trackingDeviceState
        set(value) {
            trackingDeviceState = value
        }

    /** The ride left running from before (app closed mid-ride): its state and its record. */
    var rideState: DeviceState? = null
    var pendingRideRecord: RideSessionPresentation? = null

    /** The ride left from before as ApplyStateJob found it. */
    var presentation: RideSessionPresentation?
        get() = pendingRideRecord
        set(value) {
            pendingRideRecord = value
        }

    /** Set once the rider has a ride of this screen's own: one started here or one taken over. */
    var manualStart = false

    /** Session state kept from before a posture calibration that was started mid-ride. */
    @JvmField var previousRideState: DeviceState? = null
    var resumeHandled = false
    var resumePending = false
    var calibrationPending = false
    var pendingRecording = false
    var pendingCalibration = false
    var pendingSensorCheck = false
    var pendingStartAfterCalibration = false
    var restoringSessionState = false

    /** Device-state updates reach the screen only while this is set (stateResolved). */
    var trackingDeviceState = false

    /** The delayed guidance start after rejoining the route (CalibrationActionRunner's last kind). */
    @JvmField var pendingJob: Job? = null

    /** The five-second auto-skip of the posture calibration choice. */
    var navigationStartJob: Job? = null
    var locationJob: Job? = null

    /** Route request being planned; a result for any other request is dropped. */
    var pendingRouteRequest: RouteRideRequest? = null

    /** Last WGS-84 position the screen received. */
    @JvmField var currentLocation: LatLngPoint? = null

    /** Map drawing handle, set once the map is ready. */
    @JvmField var mapView: MapController? = null

    // The map-ready, resume and tip handlers (ReceiverRouter cases 11 to 13) use these names.
    var mapHandle: MapController?
        get() = mapView
        set(value) { mapView = value }
    var deviceAttachPromptHostResumed = false
    fun showRoute(route: RouteRidePreview, focus: Boolean) = route.drawOnMap(focus)
    fun updateMapOverlays() = drawTrack()
    fun refreshDeviceAttachPrompt() = applyDeviceState(uiState.value.error)
    fun showTip(tip: String) = _uiState.update { it.copy(error = tip) }

    /** Where route guidance took over the positions, and the route's mileage. */
    val gpsOffset = GpsOffset()

    val mileageOffsetTracker: MileageOffsetTracker get() = gpsOffset.mileage

    /** The point a rider off the route is led back to. */
    var offRouteTarget: LatLngPoint? = null

    val deviceManager = RideDeviceManager(activeRideSession)

    /** Why the last start waited for a calibration. */
    val rideSession = RideScreenSession()

    /** The device line (which device, its link) that RideStateCollector keeps. */
    val routeInfoState = MutableStateFlow<DeviceLinkInfo?>(null)

    /** The GPS signal the map last reported. */
    var locationStatus = GpsSignalStatus()

    /**
     * The hint under the signal chip: during a ride without a device, the bound device found
     * nearby can be attached (onHintClick).
     */
    val hintState: StateFlow<String?> = combine(activeRideSession.deviceInfoState, _uiState, activeRideSession.rideActivityFlow) { nearby, state, _ ->
        if (nearby != null && RideUiUtils.isRideInProgress(state.control) && !activeRideSession.hasDeviceSn) "发现骑行设备，点击接入" else null
    }.stateIn(viewModelScope, SharingStarted.Eagerly, null)

    init {
        // The screen's start: the session's, the tracker's and the navigator's flows feed the state,
        // and a ride left running from before is offered to be continued or ended.
        viewModelScope.launch { RideStatsCollectJob(this@RideViewModel).run() }
        viewModelScope.launch { RideFlowCollectJob(this@RideViewModel).run() }
        viewModelScope.launch { RideTelemetryCollectJob(this@RideViewModel).run() }
        viewModelScope.launch { with(RideStateCollector2(this@RideViewModel)) { invoke() } }
        viewModelScope.launch { InitialStateCollector(this@RideViewModel).run() }
        viewModelScope.launch { GestureCollector(this@RideViewModel).run() }
        viewModelScope.launch { ReleaseCollector(this@RideViewModel).run() }
        viewModelScope.launch { ApplyStateJob(this@RideViewModel).run() }
    }

    /** Back from another screen (calibration, the data page): the session's state is taken again. */
    fun onLifecycleEvent(event: Lifecycle.Event) {
        // A pause or resume under way keeps its state: the session still reports the one before it.
        if (event == Lifecycle.Event.ON_RESUME && uiState.value.control !in setOf(RideStatus.PAUSING, RideStatus.RESUMING)) applyDeviceState(uiState.value.error)
    }

    /** A location fix from the map: the session records it, and while riding the tracker counts it. */
    fun onLocation(sample: GeoPoint) {
        currentLocation = sample.point
        viewModelScope.launch { processLocationSample(sample, false) }
    }

    /** The map's fixes reach the ride through onLocation. */
    fun onMapClick(event: GeoPoint) = onLocation(event)

    /** A fix handed on by the route guidance (its LocationUpdate): counted as a raw sample. */
    suspend fun onLocationSample(sample: LocationSample, raw: Boolean) {
        currentLocation = sample.point
        processLocationSample(sample, raw)
    }

    fun onLocationStatusChanged(status: GpsSignalStatus) {
        locationStatus = status
    }

    fun onMapLoaded() {
        flowLogger.log("骑行页 | 地图已加载")
    }

    /** The screen's map is ready: the map-ready handler (ReceiverRouter case 11) draws this round on it. */
    fun onCameraMoved(map: MapController) {
        ReceiverRouter(11, this)(map)
    }

    private var trackLineId: String? = null

    /** The track drawn on the map follows the counted fixes. */
    fun drawTrack() {
        val map = mapView ?: return
        trackLineId?.let(map::removePolyline)
        val points = routePoints.map { it.point }
        trackLineId = if (points.size >= 2) map.addPolyline(points, 10f, 0xFF0877FF.toInt()) else null
    }

    /** The fixes of this ride, smoothed where the filter has them. */
    val routePoints: List<LocationSample>
        get() = rideStatsStore.getFilteredSamples().ifEmpty { rideStatsStore.getRawSamples() }

    /**
     * GO (the permission and location checks passed): a route that failed is planned again, a
     * ready one is ridden, without a route a free ride begins.
     */
    fun onGoClick() {
        when (uiState.value.routeRide?.mode) {
            RouteRideMode.Reference -> pendingRouteRequest?.let(::handleRouteRequest)
            RouteRideMode.DriveBy -> viewModelScope.launch { beginRouteRide() }
            null -> beginRide()
            else -> Unit
        }
    }

    /** A start that waited for the location permission. */
    fun startRide() = onGoClick()

    fun togglePause() {
        viewModelScope.launch {
            val paused = uiState.value.control == RideStatus.PAUSED
            _uiState.update { it.copy(control = if (paused) RideStatus.RESUMING else RideStatus.PAUSING) }
            if (paused) resumeTrackingTask(this@RideViewModel) else pauseTrackingTask(this@RideViewModel)
        }
    }

    /**
     * Ends the ride: a running one is saved locally and finished with the session
     * (FinishRideSuspend); after a finish it clears the screen's round.
     */
    fun stopRide(gpsSignalLost: Boolean = false) {
        if (deviceState != DeviceState.ACTIVE && deviceState != DeviceState.PAUSED) {
            rideStatsStore.reset()
            embeddedRideNavigator.stopNavigation()
            applyDeviceState(null)
            return
        }
        _uiState.update { it.copy(control = RideStatus.STOPPING, finishRetryPending = false) }
        viewModelScope.launch {
            rideStatsStore.stop()
            // The ride goes into the local rides table once, before the session finishes it.
            if (!uiState.value.saved) saveRide(false)
            FinishRideSuspend(this@RideViewModel, gpsSignalLost).run()
        }
    }

    /** The finish was accepted: the ride counts as saved. */
    fun onFinishRideSynced() {
        _uiState.update { it.copy(saved = true) }
    }

    /** The retry dialog: a finish that failed is tried again, a local save that failed too. */
    fun confirmPendingAction() {
        val state = uiState.value
        _uiState.update { it.copy(finishRetryPending = false, localSaveRetryPending = false) }
        if (state.localSaveRetryPending) saveRide(true)
        if (state.finishRetryPending) stopRide()
    }

    fun dismissPendingAction() {
        _uiState.update { it.copy(finishRetryPending = false, localSaveRetryPending = false) }
    }

    /** The unfinished ride from before: continue it (StartRouteCoroutine restores it), or end it. */
    fun continuePreviousRide() {
        val record = pendingRideRecord
        // The session's state at the tap: its changes under the prompt don't reach the screen.
        val state = rideState ?: activeRideSession.rideActivityFlow.value
        _uiState.update { it.copy(unfinishedRideChoiceRequired = false, restoringPreviousRide = true) }
        viewModelScope.launch {
            if (record != null) {
                // Read again: the session may have paused or resumed the ride under the prompt.
                val current = repository.loadPresentation() ?: record
                @Suppress("UNCHECKED_CAST")
                launch(block = StartRouteCoroutine(this@RideViewModel, current, state, null) as suspend CoroutineScope.() -> Unit).join()
            }
            resolveState()
            _uiState.update { it.copy(restoringPreviousRide = false) }
        }
    }

    fun resumeUnfinishedRide() = continuePreviousRide()

    fun finishUnfinishedRide() {
        _uiState.update { it.copy(unfinishedRideChoiceRequired = false, endingPreviousRide = true) }
        viewModelScope.launch {
            FinishPreviousRideCoroutine(this@RideViewModel).run()
            if (!uiState.value.unfinishedRideChoiceRequired) resolveState()
        }
    }

    /** The rider chose: the screen follows the session again, from the state it has now. */
    private fun resolveState() {
        deviceState = activeRideSession.rideActivityFlow.value
        stateResolved = true
    }

    /** Puts the restored record back into the tracker. */
    fun restoreRecord(record: RideSessionPresentation) {
        rideStatsStore.restore(record)
        pendingRideRecord = null
    }

    /** The session's state reaches the screen; error (null clears it) goes with it. */
    fun onRideStateChanged(state: DeviceState, error: String?) {
        deviceState = state
        rideState = null
        if (state == DeviceState.ACTIVE && !RideUiUtils.isRideInProgress(uiState.value.control)) rideStatsStore.start()
        applyDeviceState(error)
    }

    /**
     * True when the bound device, connected, reports no vehicle type yet: the action ([action], for
     * the log) is dropped and the rider asked to finish the setup first. Without a bound and
     * connected device nothing blocks (the ride goes without it).
     */
    fun checkVehicleSetup(action: String): Boolean {
        if (!activeRideSession.hasDevice || activeRideSession.connectionStateProvider.value != ConnectionState.CONNECTED || activeRideSession.vehicleType != null) return false
        flowLogger.log("$action | 车辆类型未设置，先完成车辆设置")
        _uiState.update { it.copy(showSetupDialog = true) }
        return true
    }

    fun dismissSetupDialog() {
        _uiState.update { it.copy(showSetupDialog = false) }
    }

    /**
     * Starts the ride after the posture step (StartRideCoroutine): with the bound device when
     * there is one; the device's posture calibration is not checked at start when
     * [skipPostureCheck] is set (the skip passes true, the start after a calibration false). Every
     * caller keeps the ride ([saveTripRecord] true); the flag goes to the ride-flow log.
     */
    fun launchRide(skipPostureCheck: Boolean, saveTripRecord: Boolean) {
        // A new round: its ride is not saved yet.
        _uiState.update { it.copy(postureCalibrationChoiceRequired = false, error = null, saved = false, control = RideStatus.STARTING) }
        flowLogger.log("开始骑行 | 跳过校准检查=$skipPostureCheck 保存记录=$saveTripRecord")
        viewModelScope.launch {
            StartRideCoroutine(false, null, this@RideViewModel, activeRideSession.hasDevice, skipPostureCheck, { manualStart = true }) { reason ->
                // A start refused for a calibration waits for it (attemptPendingCalibrationRecovery).
                val state = uiState.value
                if (state.installationCalibrationChoiceRequired) rideSession.pendingInstallationReason = reason
                if (state.connectionRequiredForCalibration) rideSession.pendingPostureReason = reason
            }.run()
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

    /** The posture choice: calibrate now (CalibrationPauseAction). */
    fun onOptionsPrimary() {
        navigationStartJob?.cancel()
        pauseForCalibration()
    }

    /** The posture choice: skip the calibration and ride. */
    fun onOptionsSecondary() {
        navigationStartJob?.cancel()
        _uiState.update { it.copy(postureCalibrationChoiceRequired = false) }
        // Mid-ride (the settings quick action) the skip only closes the choice; the ride goes on.
        if (RideUiUtils.isRideInProgress(uiState.value.control)) {
            previousRideState = null
            return
        }
        skipCalibrationAndStart()
    }

    fun dismissOptionsDialog() {
        navigationStartJob?.cancel()
        _uiState.update { it.copy(postureCalibrationChoiceRequired = false) }
        // Closed unanswered mid-ride, the choice is skipped as onOptionsSecondary skips it.
        previousRideState = null
    }

    /**
     * The calibration countdown shows; once the device reports its posture calibrated
     * (RideStateCollector, type 5) the ride starts or goes on.
     */
    fun startCalibrationCountdown() {
        pendingStartAfterCalibration = true
        _uiState.update { it.copy(postureCalibrationChoiceRequired = false, postureCalibrationCountdownRequired = true, postureCalibrationRequired = true) }
    }

    /** Mid-ride: the ride pauses for the calibration (startRouteGuidance pauses it), then counts down. */
    suspend fun waitForCalibration() {
        startRouteGuidance()
    }

    /** The pause for the calibration took hold. */
    fun markCalibrationDone() {
        startCalibrationCountdown()
    }

    /** The device reported its posture calibrated: the ride starts, or the paused one goes on. */
    fun startRideAfterCalibration() {
        pendingStartAfterCalibration = false
        _uiState.update { it.copy(postureCalibrationCountdownRequired = false, postureCalibrationGuideRequired = false, postureCalibrationRequired = false, postureCalibrationSuccessRequired = true) }
        if (previousRideState != null) {
            // The calibration no longer holds the paused ride's auto-pause (startRouteGuidance).
            viewModelScope.launch { autoPauseRide(); EndRideCoroutine(this@RideViewModel).run() }
        } else {
            resumeRideAfterCalibration(false, true)
        }
    }

    /** The foreground services follow the ride (keep-alive, and the device link while one rides along). */
    fun updateForegroundService() {
        activeRideSession.updateForegroundServices()
    }

    /** A ride paused for the calibration goes on (AutoContinueRide). */
    suspend fun tryAutoResume() {
        val paused = previousRideState == DeviceState.ACTIVE && activeRideSession.rideActivityFlow.value == DeviceState.PAUSED
        previousRideState = null
        if (paused) autoContinueRide() else applyDeviceState(null)
    }

    /** The session's state is taken again after a device step that failed. */
    fun refreshRouteState() {
        applyDeviceState(uiState.value.error)
    }

    /** Attached and set up: with the installation calibrated the device rides along, else it calibrates first. */
    suspend fun ensureSensorsCalibratedAndStartRecording() {
        if (deviceManager.checkReady()) {
            pendingRecording = false
            ConnectFailureCoroutine(this, true, viewModelScope)
        } else {
            pendingRecording = true
            pendingCalibration = true
            _uiState.update { it.copy(installationCalibrationChoiceRequired = true) }
        }
    }

    /** The device is connected: the ride starts once the calibration allows it. */
    suspend fun awaitCalibrationAndStart() {
        if (deviceManager.checkReady()) {
            resumeRideAfterCalibration(true, true)
        } else {
            pendingStartAfterCalibration = true
            _uiState.update { it.copy(installationCalibrationChoiceRequired = true) }
        }
    }

    /**
     * The device is connected again: a posture calibration that waited for the connection is
     * offered, and an attach that waited for the calibration goes on.
     */
    fun attemptPendingCalibrationRecovery() {
        if (rideSession.pendingPostureReason != null) {
            rideSession.pendingPostureReason = null
            _uiState.update { it.copy(connectionRequiredForCalibration = false, postureCalibrationChoiceRequired = true) }
        }
        if (pendingCalibration && deviceManager.checkReady()) {
            pendingCalibration = false
            viewModelScope.launch { ensureSensorsCalibratedAndStartRecording() }
        }
    }

    fun clearError() {
        _uiState.update { it.copy(error = null) }
    }

    fun clearErrors() = clearError()

    /** The route card's status text (a planning or guidance failure) is cleared. */
    fun clearStatus() {
        _uiState.update { it.copy(routeRide = it.routeRide?.copy(error = null)) }
    }

    /** Location is allowed and on: the start that waited for it runs. */
    fun resumeAfterLocation() = startRide()

    fun onReady() = resumeAfterLocation()

    /** The handed route is planned again (after a calibration ended). */
    fun loadRoute() {
        pendingRouteRequest?.let(::handleRouteRequest)
    }

    /** The calibration was left: nothing waits for it any more, nor holds auto-pause. */
    fun clearPendingState() {
        viewModelScope.launch { autoPauseRide() }
        pendingStartAfterCalibration = false
        calibrationPending = false
        pendingCalibration = false
        pendingRecording = false
        rideSession.pendingInstallationReason = null
        rideSession.pendingPostureReason = null
        _uiState.update { it.copy(postureCalibrationCountdownRequired = false, postureCalibrationGuideRequired = false, postureCalibrationRequired = false) }
    }

    fun consumeToastMessage() = clearError()

    /** The hint: the bound device found nearby rides along (ConnectDeviceTask). */
    fun onHintClick() {
        viewModelScope.launch { connectDeviceTask(this@RideViewModel) }
    }

    /**
     * The settings quick action: the posture calibration while riding, as the pause toggle not
     * while a pause, resume or finish is under way (the session still reports the state before it).
     */
    fun onQuickActionTop() {
        if (uiState.value.control != RideStatus.ACTIVE && uiState.value.control != RideStatus.PAUSED) return
        viewModelScope.launch { handlePressCalibrationForRiding(deviceState ?: activeRideSession.rideActivityFlow.value) }
    }

    /** The device quick action: the picker of ride devices, whose page the shell opens. */
    fun onQuickActionBottom() {
        TrackPickerController.open {
            listOfNotNull(activeRideSession.deviceStore.loadDevice()?.name, activeRideSession.deviceInfoState.value?.name).distinct()
        }
    }

    fun dismissInfoDialog() {
        _uiState.update { it.copy(postureCalibrationSuccessRequired = false) }
    }

    fun dismissNoticeDialog() {
        _uiState.update { it.copy(connectionRequiredForCalibration = false) }
    }

    /** The login session was renewed: the finish waiting for it is synced. */
    fun syncRide() {
        _uiState.update { it.copy(sessionRefreshNeeded = false) }
        viewModelScope.launch {
            activeRideSession.syncPendingFinish()
            applyDeviceState(null)
        }
    }

    /** The login session was renewed: the ride's telemetry goes up (RideSafeRunner). */
    fun uploadRide() {
        viewModelScope.launch { RideSafeRunner(this@RideViewModel, this).run() }
    }

    fun onSessionExpired() {
        flowLogger.log("骑行页 | 登录已过期")
        _uiState.update { it.copy(showSessionDialog = true) }
    }

    fun onSessionDialogShown() {
        _uiState.update { it.copy(sessionRefreshNeeded = false) }
    }

    fun dismissSessionDialog() {
        _uiState.update { it.copy(showSessionDialog = false) }
    }

    /** Leaving before a ride: guidance stops and this round's state is dropped. */
    fun leave() {
        if (isStartable(uiState.value.control)) resetRide()
    }

    /** Back from the screen (the page's route list, the shell): a round not yet riding is dropped. */
    fun resetIfReady() = leave()

    /** The route handed to the screen (nav.toRide); null is a free ride, or back to the ride under way. */
    fun applyNavigationTarget(request: RouteRideRequest?) {
        if (request == pendingRouteRequest || request == null && !isStartable(uiState.value.control)) return
        pendingRouteRequest = request
        _uiState.update { it.copy(routeRide = request?.let { RouteRideUiState(NavigationState.READY) }) }
    }

    /**
     * The navigation button (and a route handed with autoStart): the route is planned first; a
     * planned one is guided along (startRouteNavigation).
     */
    fun startNavigation() {
        val request = pendingRouteRequest ?: return
        val preview = uiState.value.routeRide?.preview
        if (preview == null) handleRouteRequest(request) else viewModelScope.launch { startRouteNavigation(preview, null) }
    }

    /** The handed route is planned (RoutePlanningTimeout): PREPARING, then READY with its preview, or FAILED. */
    fun handleRouteRequest(request: RouteRideRequest) {
        pendingRouteRequest = request
        _uiState.update { it.copy(routeRide = RouteRideUiState(GpsState.PREPARING)) }
        viewModelScope.launch { routePlanningTimeout(request) }
    }

    /** The route's preview from its track (or its two ends), with its length. */
    suspend fun awaitRideRouteAndDraw(request: RouteRideRequest): RouteRidePreview {
        val start = LatLngPoint(request.startLat, request.startLng)
        val end = LatLngPoint(request.endLat, request.endLng)
        val track = request.routePoints
        return RouteRidePreview(
            originalTrack = track,
            distanceMeters = track.zipWithNext { a, b -> distanceMeters(a, b) }.sum().toInt(),
            start = GeoPoint(start),
            waypoints = request.waypoints.map { GeoPoint(it) },
            destination = GeoPoint(end),
        )
    }

    private var routeLineId: String? = null
    private val endpointMarkerIds = ArrayList<String>()

    /** The route's markers, as the map-ready handler (ReceiverRouter case 11) selects the first. */
    val annotationSource = MapAnnotations(endpointMarkerIds)

    /** The route on the map: its line and both ends; with [focus] the camera takes it in. */
    fun RouteRidePreview.drawOnMap(focus: Boolean) {
        val map = mapView ?: return
        routeLineId?.let(map::removePolyline)
        routeLineId = map.addPolyline(originalTrack, 12f, 0xFF34C759.toInt())
        drawEndpoints(this)
        if (focus) map.zoomToFitAll()
    }

    fun drawEndpoints(preview: RouteRidePreview) {
        val map = mapView ?: return
        endpointMarkerIds.forEach(map::removeMarker)
        endpointMarkerIds.clear()
        endpointMarkerIds.add(map.addMarker(preview.start.point, MapMode.ROUTE_START))
        preview.waypoints.forEach { endpointMarkerIds.add(map.addMarker(it.point, MapMode.ROUTE_WAYPOINT)) }
        endpointMarkerIds.add(map.addMarker(preview.destination.point, MapMode.PARKING_SPOT))
    }

    /**
     * GO on a ready route: near its start the ride begins (with guidance, once started); farther
     * away the rider picks where to join it.
     */
    suspend fun beginRouteRide() {
        val preview = uiState.value.routeRide?.preview
        val here = currentLocation
        if (preview != null && here != null && distanceMeters(here, preview.start.point) > ROUTE_JOIN_METERS) {
            _uiState.update { it.copy(routeJoinChoiceRequired = true) }
        } else {
            beginRide()
        }
    }

    /** Joining at the route's start: guidance leads there (RouteStartLambda), the ride begins. */
    fun startFromRouteStart() {
        _uiState.update { it.copy(routeJoinChoiceRequired = false) }
        val preview = uiState.value.routeRide?.preview ?: return
        val here = currentLocation ?: preview.start.point
        updateRouteMode(GpsState.NAVIGATING_TO_ROUTE_START)
        viewModelScope.launch { RouteStartLambda(this@RideViewModel, here, preview.start.point).invoke(this) }
        beginRide()
    }

    /** Joining at the route's nearest point: guidance leads there (LineReturnCoroutine), the ride begins. */
    fun startFromNearestPoint() {
        _uiState.update { it.copy(routeJoinChoiceRequired = false) }
        val preview = uiState.value.routeRide?.preview ?: return
        val request = pendingRouteRequest ?: return
        val here = currentLocation ?: preview.start.point
        val nearest = MiscUtils.nearestPointOnTrack(here, preview.originalTrack)
        updateRouteMode(GpsState.NAVIGATING_TO_ROUTE_START)
        viewModelScope.launch { LineReturnCoroutine(this@RideViewModel, request, RouteSelection(nearest.nearestPoint), this) }
        beginRide()
    }

    /** Whether the rider is at the route's start, where the ride along it begins. */
    var atRouteStart = false

    fun updateAtRouteStart() {
        val preview = uiState.value.routeRide?.preview
        val here = currentLocation
        atRouteStart = preview != null && here != null && distanceMeters(here, preview.start.point) <= ROUTE_JOIN_METERS
    }

    /**
     * Guidance along [preview] (AMap's ride navigation to its end through its waypoints):
     * STARTING while planned, then guided; [message] is spoken once it runs.
     */
    suspend fun startRouteNavigation(preview: RouteRidePreview, message: String?) {
        updateRouteMode(GpsState.STARTING)
        val start = currentLocation ?: preview.start.point
        val result = embeddedRideNavigator.calculateRoute(start, preview.destination.point, preview.waypoints.map { it.point })
        result.onSuccess {
            startGuidance()
            message?.let(embeddedRideNavigator::speak)
        }.onFailure { failRouteNavigation2(it.message ?: "骑行路线规划失败") }
    }

    /** Guidance runs: from here the ride's positions and mileage follow it. */
    fun startGuidance() {
        gpsOffset.baseLocation = currentLocation
        gpsOffset.baseTimestamp = timeSource.currentTimeMillis()
        guidanceArmed = false
        updateRouteMode(GpsState.GUIDING)
    }

    /** The route's end is reached: guidance ends a moment later (DelayedStateResetLambda). */
    fun onArrived() {
        updateRouteMode(GpsState.COMPLETED)
        viewModelScope.launch { DelayedStateResetLambda(this@RideViewModel).invoke(this) }
    }

    /** The navigator failed: the route card shows why, the ride goes on without guidance. */
    fun failRouteNavigation2(message: String) {
        embeddedRideNavigator.stopNavigation()
        _uiState.update { it.copy(routeRide = it.routeRide?.copy(mode = GpsState.FAILED, error = message)) }
    }

    /** Guidance to the route's start failed: the ride (GPS) goes on, the card shows why. */
    fun failGpsSafeRouteNavigation(message: String) {
        flowLogger.log("路线骑行 | 前往起点导航失败 | $message")
        failRouteNavigation2(message)
    }

    /** The route card's guidance text was tapped: it is spoken again and the map follows the rider. */
    fun onGuidanceClick() {
        uiState.value.routeRide?.guidance?.let(embeddedRideNavigator::speak)
        recenter()
    }

    /** The route card of a ready route during a ride: guidance starts. */
    fun onRouteReadyClick() {
        val preview = uiState.value.routeRide?.preview ?: return
        viewModelScope.launch { startRouteNavigation(preview, null) }
    }

    fun updateRouteMode(mode: GpsState) {
        _uiState.update { it.copy(routeRide = (it.routeRide ?: RouteRideUiState(mode)).copy(mode = mode, error = null)) }
    }

    /** Whether guidance is armed to lead a rider who left the route back to it. */
    var guidanceArmed = false

    // Route guidance (EventCollector, kind 1): where the rider is on the route, and the line back
    // to it after leaving it.
    var pendingDeviationLog: DeviationMark? = null
    var lastOnRouteTime = 0L
    var lastRecalcTime = 0L
    var lastUpdateTime = 0L
    var lastOffRouteNoticeTime = 0L
    var lastLocation: LatLngPoint? = null
    var matchedLocation: LatLngPoint? = null
    var routeProgressMeters = 0.0
    var progressMeters = 0.0
    var remainingRoute: List<LatLngPoint> = emptyList()
    var offRouteTrack: List<LatLngPoint>? = null
    private var guideLineId: String? = null

    /** The navigator's events, as EventCollector (kind 1) takes them. */
    suspend fun onRouteRideEvent(event: NavEvent) {
        EventCollector<NavEvent>(this, 1).emit(event)
    }

    /** Progress along the route's track, [along] metres from its start. */
    fun applyRouteProgress(track: List<LatLngPoint>, along: Double) {
        routeProgressMeters = along
        lastOnRouteTime = timeSource.currentTimeMillis()
        matchedLocation = MiscUtils.interpolateAlongTrack(track, along).nearestPoint
    }

    /** Off the route: back within 35 m of its track the guidance goes on, else the line back follows the rider. */
    fun updateRouteProgress(current: LatLngPoint, preview: RouteRidePreview) {
        val match = MiscUtils.nearestPointOnTrack(current, preview.originalTrack)
        if (match.distanceToTrackMeters <= 35.0) {
            applyRouteProgress(preview.originalTrack, match.alongTrackMeters)
            onBackOnRoute()
            return
        }
        lastUpdateTime = timeSource.currentTimeMillis()
        lastLocation = current
        updateOffRouteLine()
    }

    /** Back on the route: the line back goes, and guidance along the route starts again (RouteReachedPrompt). */
    fun onBackOnRoute() {
        guidanceArmed = false
        offRouteTrack = null
        offRouteTarget = null
        clearGuideLine()
        locationJob?.cancel()
        lastOnRouteTime = timeSource.currentTimeMillis()
        val preview = uiState.value.routeRide?.preview ?: return
        locationJob = viewModelScope.launch { scheduleRouteReachedPrompt(preview) }
    }

    /** Off the route: AMap plans the way back to its nearest point (ReturnToRouteCoroutine). */
    internal suspend fun planReturnToRoute(current: LatLngPoint, location: RouteTrackProgress) {
        offRouteTarget = location.nearestPoint
        ReturnToRouteCoroutine(this, current, location).run()
    }

    /** The line back to the route, from where the rider is. */
    fun updateOffRouteLine() {
        val map = mapView ?: return
        val track = offRouteTrack ?: return
        guideLineId?.let(map::removePolyline)
        guideLineId = map.addPolyline(listOfNotNull(lastLocation) + track, 8f, 0xFFFF9500.toInt())
    }

    fun clearGuideLine() {
        guideLineId?.let { id -> mapView?.removePolyline(id) }
        guideLineId = null
    }

    /**
     * Guidance stopped (the navigator's NavigationStopped): the way back and the match go, and the
     * mileage counted so far is kept as the frozen offset.
     */
    fun resetRideState() {
        guidanceArmed = false
        offRouteTrack = null
        matchedLocation = null
        remainingRoute = emptyList()
        progressMeters = 0.0
        clearGuideLine()
        val mileage = gpsOffset.mileage
        mileage.frozenOffsetMeters = mileage.computeOffset(rideStatsStore.getTotalDistance())
        mileage.gpsBaseline = null
        mileage.lastPathLength = null
        mileage.lastRemain = null
        mileage.offsetMeters = 0.0
        gpsOffset.baseLocation = null
        gpsOffset.baseTimestamp = null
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
     * Takes the ride control state from the session and shows error (null clears it). A start or a
     * finish under way keeps its own state until the session settles.
     */
    fun applyDeviceState(error: String?) {
        val state = activeRideSession.rideActivityFlow.value
        val control = RideUiUtils.controlOf(state)
        _uiState.update {
            // The session publishes only a settled state, so the one before the start or finish
            // is what it still shows meanwhile.
            val starting = it.control == RideStatus.STARTING && state != DeviceState.ACTIVE && state != DeviceState.PAUSED
            val stopping = it.control == RideStatus.STOPPING && state in setOf(DeviceState.ACTIVE, DeviceState.PAUSED, DeviceState.FINISHING)
            it.copy(error = error, control = if (starting || stopping) it.control else control)
        }
    }

    fun onDeviceStateChanged(error: String?) {
        applyDeviceState(error)
    }

    /**
     * The session reported [state] (RideStateCollector, type 0): the tracker runs while it is
     * active, and the screen follows; [deviceReady] tells whether the device can ride along.
     */
    fun onDeviceStateChanged(state: DeviceState, deviceReady: Boolean) {
        deviceState = state
        when (state) {
            // A new ride (the dashboard's start too, which skips launchRide) is not saved yet.
            DeviceState.ACTIVE -> if (!RideUiUtils.isRideInProgress(uiState.value.control)) {
                rideStatsStore.start()
                _uiState.update { it.copy(saved = false) }
            } else rideStatsStore.resume()
            DeviceState.PAUSED -> rideStatsStore.stop()
            // A ride ended under way by another screen (the dashboard's finish) or dropped (the
            // page's unbind, which clears the session) leaves no figures, map lines or guidance
            // for the next one.
            DeviceState.FINISHED_PENDING_SYNC, DeviceState.FINISHED, DeviceState.IDLE -> {
                if (RideUiUtils.isRideInProgress(uiState.value.control) && activeRideSession.rideStateMachine.session == null) resetRide()
                // A finish still queued once the session settled did not sync: the login session
                // is renewed first (SessionViewModel.refresh), then the sync runs again.
                if (state == DeviceState.FINISHED_PENDING_SYNC) _uiState.update { it.copy(sessionRefreshNeeded = true) }
            }
            else -> Unit
        }
        if (!deviceReady) pendingSensorCheck = pendingSensorCheck && activeRideSession.hasDeviceSn
        applyDeviceState(uiState.value.error)
    }

    /**
     * A device not yet installation-calibrated refuses the start: the rider is offered the
     * calibration instead of an error.
     */
    fun dismissNotice() {
        _uiState.update { it.copy(installationCalibrationChoiceRequired = false) }
    }

    /**
     * Clears this round's track and readout, on the map too, ends its route guidance and puts the
     * screen back before a ride.
     */
    fun resetRide() {
        rideStatsStore.reset()
        locationJob?.cancel()
        embeddedRideNavigator.stopNavigation()
        clearGuideLine()
        listOfNotNull(routeLineId, trackLineId).forEach { id -> mapView?.removePolyline(id) }
        endpointMarkerIds.forEach { id -> mapView?.removeMarker(id) }
        endpointMarkerIds.clear()
        routeLineId = null
        trackLineId = null
        routeProgressMeters = 0.0
        lastOnRouteTime = 0L
        lastLocation = null
        gpsOffset.mileage.reset()
        pendingRouteRequest = null
        previousRideState = null
        resumePending = false
        // A finish left queued (onDeviceStateChanged) still renews the session and syncs.
        _uiState.value = initialState().copy(sessionRefreshNeeded = uiState.value.sessionRefreshNeeded)
    }

    /** No ride left from before (ApplyStateJob): the session's state is the screen's. */
    fun applyDeviceState(device: DeviceState?, resumed: Boolean) {
        deviceState = device
        if (resumed) flowLogger.log("骑行页 | 会话恢复 | 状态=$device")
        applyDeviceState(uiState.value.error)
    }

    override fun onCleared() {
        navigationStartJob?.cancel()
        locationJob?.cancel()
        embeddedRideNavigator.stopNavigation()
        // The riding screen's map handed its fixes here: they go to the session again (the shell
        // closed while the ride goes on).
        TrackingController.onLocation = null
        super.onCleared()
    }

    companion object {
        /** Within this distance of a route's start the ride begins there. */
        const val ROUTE_JOIN_METERS = 50.0

        @JvmStatic
        fun distanceMeters(a: LatLngPoint, b: LatLngPoint): Double =
            SharedUtils.distanceMeters(a.latitude, a.longitude, b.latitude, b.longitude)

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

/** Before the previous ride's figures are read: the tracker stops and guidance ends. */
internal suspend fun launchPreviousRideCleanup(owner: RideViewModel) {
    owner.rideStatsStore.stop()
    owner.embeddedRideNavigator.stopNavigation()
}
