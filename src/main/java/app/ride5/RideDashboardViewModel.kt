package app.ride5

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.common.BadgeState
import app.dialog.ModifierHolder
import app.map.LocationSample
import app.ride2.RideSessionController
import app.ride2.DeviceState
import app.ride.ui.ReferenceAction
import app.ride2.RotatingFileLogger
import app.ride2.PolylineEncoder
import app.ride3.ConnectionState
import app.ride6.FilteredLocationTracker
import app.ride6.FreeRideSnapshot
import app.ride6.RideStatus
import app.ride6.RideUiUtils
import app.ride6.formatDistanceKm
import app.ui.ButtonAnimator
import app.ride.finish.FinishProgress
import app.time.TimeProvider
import com.valvivio.novuto.core.data.RideRepository
import com.valvivio.novuto.core.network.dto.FinishRideRequest
import dagger.hilt.android.lifecycle.HiltViewModel
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import posture.calibration.CalibrationException
import posture.calibration.PostureCalibrationException
import java.text.SimpleDateFormat
import java.util.Locale
import javax.inject.Inject

@HiltViewModel
class RideDashboardViewModel @Inject constructor(
    internal val activeRideSession: RideSessionController,
    internal val rideStatsStore: FilteredLocationTracker,
    internal val chartStore: ChartHistory,
    private val rideRepository: RideRepository,
    private val timeProvider: TimeProvider,
    internal val flowLogger: RotatingFileLogger,
) : ViewModel() {
    /** The steps name the session controller so too. */
    internal val sessionController: RideSessionController get() = activeRideSession

    // The resume handler (ReceiverRouter case 10): whether its screen is resumed, the session under
    // the name it reads, and canStartRide under the name it calls.
    var deviceAttachPromptHostResumed = false
    val bleManager: RideSessionController get() = sessionController
    fun shouldShowDeviceAttachPrompt(stateValue: RidingDashboardState, sessionState: DeviceState, connectionState: ConnectionState, offline: Boolean, sessionFatal: Boolean): Boolean =
        canStartRide(stateValue, sessionState, connectionState, offline, sessionFatal)
    /**
     * Arguments are positional, so their order must match RidingDashboardState's parameter list.
     */
    @JvmField val mutableState = MutableStateFlow(
        RidingDashboardState(
            0f, false, 0f, null, null, 0f, null, null, 0, "0.0", "00:00:00", "0", DeviceState.IDLE,
            false, false, false, false, false, false, false, false, false, false, false, 0, 0, false, null,
            emptyList(), emptyList(), "", null,
        ),
    )
    val state: StateFlow<RidingDashboardState> = mutableState.asStateFlow()
    /** The writable state, for the stop upload's chunk progress (CalibrationContentLambda case 5). */
    internal val uiState: MutableStateFlow<RidingDashboardState> get() = mutableState
    val mutableChartState = MutableStateFlow(ModifierHolder(enabled = false, inProgress = false))
    val badgeState: StateFlow<BadgeState> = mutableChartState.asStateFlow()
    private var chartRefreshPending = false
    /** Seconds of riding counted by TickLoop while the ride is ACTIVE. */
    var rideStartTime = 0L
    var sampleJob: Job? = null
    private var saveJob: Job? = null
    var saveVersion = 0L
    private var isStopping = false
    var autoPaused = false
    private var deviceError = false
    private var rideActive = false
    @JvmField var ridePaused = false
    @JvmField var hasGps = false
    var lastSpeed: Float? = null
    var lastSpeedTime: Long? = null
    var lastAcceleration = 0f
    /** Set by the status badge's connect and cleared once the device is connected (or the connect fails). */
    var sessionReady = false

    /** Whether a ride ran when the posture calibration was chosen, and whether its start is skipped after it (ReferenceAction kinds 25 to 28). */
    var wasRideActive = false
    var skipRideStart = false
    var metricsInitialised = false
    var metricsFlowLogged = false
    private var searchJob: Job? = null

    companion object {
        /** How long the device search waits for the link before the sensor hint shows. */
        const val DEVICE_SEARCH_MS = 15_000L
        val timeFormat = SimpleDateFormat("HH:mm", Locale.CHINA)
        val TIME_FORMAT get() = timeFormat
        val durationFormatter = RideUtilsKt()
        fun latestTimeOrEmpty(seconds: Long): String = RideUtilsKt.formatDuration(durationFormatter, seconds)
        fun clampIfActive(speedKmh: Double, sessionState: DeviceState): Float = RideUtilsKt.clampIfActive(durationFormatter, speedKmh, sessionState)
    }
    init {
        flowLogger.log("仪表盘 | ViewModel 已创建，等待会话状态和实时数据")
        viewModelScope.launch { activeRideSession.rideActivityFlow.collect { sessionState -> mutableState.update { it.copy(sessionState = sessionState) } } }
        // Only ACTIVE arms the speed reset (scheduleSave); PAUSED and every other state cancel
        // it.
        viewModelScope.launch { activeRideSession.rideActivityFlow.collect { sessionState -> rideActive = sessionState == DeviceState.ACTIVE; ridePaused = sessionState == DeviceState.PAUSED; if (rideActive) scheduleSave() else cancelSave() } }
        // Any connection change republishes the chart state at once instead of waiting for the
        // next tick.
        viewModelScope.launch { activeRideSession.connectionStateProvider.collect { chartRefreshPending = true; publishChartState() } }
        viewModelScope.launch { activeRideSession.connectionStateProvider.map { it == ConnectionState.DISCONNECTED && activeRideSession.hasDeviceSn }.collect { deviceError = it } }
        viewModelScope.launch { activeRideSession.metricsProvider.map { it.hasLocationSample }.collect { hasGps = it } }
        viewModelScope.launch { activeRideSession.autoPausedFlow.collect { autoPaused = it } }
        // The dashboard's own collectors: the badge, the ride state with its ticker, the link,
        // the bound device, the restored session and the live metrics with the ride's totals.
        viewModelScope.launch(block = ObserveConnectionState(this))
        viewModelScope.launch(block = SessionStatusCollector(this))
        viewModelScope.launch(block = ConnectionFlowCollector(this))
        viewModelScope.launch(block = LocationFlowCollector(this))
        viewModelScope.launch(block = StartupWaiter(this))
        viewModelScope.launch { RideSyncCoroutine(this@RideDashboardViewModel).run(this) }
    }
    fun dismissInstallationCalibrationChoice() = mutableState.update { it.copy(installationCalibrationChoiceRequired = false) }
    fun dismissPostureCalibration() = mutableState.update { it.copy(postureCalibrationChoiceRequired = false, postureCalibrationDismissed = true, error = null) }
    fun switchToDeviceRide() {
        viewModelScope.launch { runCatching { activeRideSession.attachDeviceToRide(true).getOrThrow() }.onFailure { throwable -> handleDeviceRideSwitchFailure(throwable) } }
    }

    fun startRide(offline: Boolean, sessionFatal: Boolean) {
        // Errors and calibration prompts left by an earlier attempt are cleared before the new one
        // starts.
        mutableState.update { it.copy(isActionInProgress = true, postureCalibrationChoiceRequired = false, postureCalibrationDismissed = false, sessionError = false, deviceAttachError = false, sessionSettingsError = false, error = null) }
        viewModelScope.launch {
            runCatching {
                // hasDevice is checked only after the restored session has been awaited. A failed
                // require surfaces its message as the error.
                activeRideSession.ensureSessionRestored(); require(activeRideSession.hasDevice) { "请先连接并选择设备" }; activeRideSession.startRide(!offline, null, null, sessionFatal).getOrThrow(); hasGps = activeRideSession.metricsProvider.value.hasLocationSample
                mutableState.update { it.copy(isActionInProgress = false) }; publishChartState()
            }.onFailure { throwable -> mutableState.update { it.copy(error = throwable.message ?: "开启骑行失败", isActionInProgress = false) } }
        }
    }

    /**
     * The control bar's main button: ReferenceAction's last case (an idle or finished session
     * starts a ride, any other state goes to StateHandler).
     */
    fun onToggleRecording() {
        ReferenceAction(this, 29)()
    }

    /** The status badge: ReferenceAction's case 23. */
    fun onBadgeClick() {
        ReferenceAction(this, 23)()
    }

    /** A returning screen re-reads the badge. */
    fun onLifecycleEvent(event: Lifecycle.Event) {
        if (event == Lifecycle.Event.ON_RESUME) publishChartState()
    }

    /** Bluetooth off asks to turn it on; on again closes the prompt. */
    fun onBluetoothStateChanged(enabled: Boolean) = mutableState.update { it.copy(showBluetoothDialog = !enabled) }
    fun onEnableBluetooth() = mutableState.update { it.copy(showBluetoothDialog = false) }
    fun onBluetoothDialogCancel() = mutableState.update { it.copy(showBluetoothDialog = false) }
    fun onBluetoothDialogDismiss() = mutableState.update { it.copy(showBluetoothDialog = false) }

    /** Location services off ask to turn them on: speed and mileage come from the fixes. */
    fun onLocationStateChanged(enabled: Boolean) = mutableState.update { it.copy(showLocationDialog = !enabled) }
    fun onLocationDialogDismiss() = mutableState.update { it.copy(showLocationDialog = false) }

    /**
     * The device search runs (DeviceViewModel's scan) while the dialog shows: a link within the
     * search time closes it, otherwise the sensor hint follows.
     */
    fun onDeviceSearchDialogShown() {
        mutableState.update { it.copy(scanRequested = false) }
        searchJob?.cancel()
        searchJob = viewModelScope.launch {
            val connected = withTimeoutOrNull(DEVICE_SEARCH_MS) { sessionController.connectionStateProvider.first { it == ConnectionState.CONNECTED } }
            mutableState.update { it.copy(showDeviceSearchDialog = false, showSensorDialog = connected == null) }
        }
    }
    fun onDeviceSearchDialogDismiss() {
        searchJob?.cancel()
        mutableState.update { it.copy(showDeviceSearchDialog = false, scanRequested = false) }
    }
    fun onSensorDialogDismiss() = mutableState.update { it.copy(showSensorDialog = false) }

    /** "Later" on the finish-retry prompt: the ride stays unfinished until the next finish. */
    fun dismissFinishRetry() = mutableState.update { it.copy(finishRetryPending = false) }

    /** The error prompt's dismiss (ActionDispatcher kind 7). */
    fun dismissError() = mutableState.update { it.copy(error = null) }

    fun onFinishRideProgress(progress: FinishProgress) = mutableState.update { it.copy(stopUploadFlushedChunkCount = progress.flushedChunks, stopUploadTotalChunkCount = progress.totalChunks) }

    fun finishRide(openRouterSdk: Boolean) {
        val current = mutableState.value
        val status = if (current.isActionInProgress) RideStatus.STARTING else RideUiUtils.controlOf(current.sessionState)
        // A second call while finishing is ignored. A failed finish sets finishRetryPending, which
        // allows another try even when the status is no longer ACTIVE or PAUSED.
        if (current.isFinishing || (!current.finishRetryPending && status != RideStatus.ACTIVE && status != RideStatus.PAUSED)) return
        val store = rideStatsStore
        val filterState = store.currentState()
        // Filtered samples are preferred; raw samples are used when filtering produced none.
        val samples = store.getFilteredSamples().ifEmpty { null } ?: store.getRawSamples()
        val startTime = store.getStartTime()
        val averageSpeed = store.getAverageSpeed()
        val summary = activeRideSession.computeMetrics()
        // Converts m/s to km/h, e.g. 5 m/s gives 18 km/h.
        val averageSpeedKmh = averageSpeed * 3.6
        flowLogger.log("RidingDashboard | 结束骑行 | distance=${filterState.distanceMeters} | raw=${store.getTotalDistance()} | smoothed=${store.getDistance()} | duration=${filterState.elapsedSecs} | avgKmh=$averageSpeedKmh | raw=${store.getRawSamples().size} | points=${samples.size}")
        val request = FinishRideRequest(
            distanceM = filterState.distanceMeters,
            activeDurationSec = filterState.elapsedSecs,
            caloriesKcal = filterState.caloriesKcal,
            maxSpeedKmh = filterState.maxSpeedKmh,
            avgSpeedKmh = averageSpeedKmh,
            trackPolyline = PolylineEncoder.buildPolyline(filterState.distanceMeters, filterState.elapsedSecs, samples),
            trackPointCount = samples.size,
            startLat = samples.firstOrNull()?.point?.latitude,
            startLng = samples.firstOrNull()?.point?.longitude,
            endLat = samples.lastOrNull()?.point?.latitude,
            endLng = samples.lastOrNull()?.point?.longitude,
            validForStats = openRouterSdk,
            keepRecord = openRouterSdk,
            compositeScore = summary.totalScore,
            paceScore = summary.paceScore,
            postureScore = summary.postureScore,
        )
        // All values for the request are read above, before the store is stopped.
        store.stop()
        // isFinishing is set before the coroutine starts, so a repeated tap returns at the guard.
        mutableState.update { it.copy(isFinishing = true, finishRetryPending = false, stopUploadFlushedChunkCount = 0, stopUploadTotalChunkCount = 0, error = null) }
        // The local record is saved only after the session end succeeds, and only when it is kept.
        viewModelScope.launch { FinishRideCoroutine(this@RideDashboardViewModel, request, openRouterSdk, startTime, averageSpeed, filterState, samples).run() }
    }

    /**
     * With && short-circuiting, tryAcquireLock runs only when every earlier check passes.
     */
    fun canStartRide(stateValue: RidingDashboardState, sessionState: DeviceState, connectionState: ConnectionState, offline: Boolean, sessionFatal: Boolean): Boolean {
        // A pending device-attach choice returns true before any other check.
        if (stateValue.deviceAttachChoiceRequired) return true
        if (!rideActive) return false
        return !deviceError && sessionState in listOf(DeviceState.ACTIVE, DeviceState.PAUSED) && !sessionFatal && (offline || connectionState == ConnectionState.CONNECTED) && activeRideSession.tryClaimOnce()
    }

    /** A failed step shows its message and ends the action in progress. */
    fun handleError(throwable: Throwable) {
        mutableState.update { it.copy(isActionInProgress = false, error = throwable.message ?: "骑行操作失败，请稍后重试") }
    }

    /** The badge's connect failed: it may be tapped again, and the device search opens. */
    fun handleRefreshFailure() {
        sessionReady = false
        publishChartState()
        mutableState.update { it.copy(scanRequested = true, showDeviceSearchDialog = true) }
    }

    /**
     * A timed-out posture calibration was dismissed (CleanupCoroutine): the dashboard leaves it and
     * reads its badge again before the ride starts.
     */
    fun refresh() {
        mutableState.update { it.copy(postureCalibrationGuideRequired = false, postureCalibrationRequired = false) }
        publishChartState()
    }

    /** Posture calibration follows a pause taken for it (PauseAction): its guide shows. */
    fun markSaving() = mutableState.update { it.copy(postureCalibrationGuideRequired = true) }

    var postureCalibrationChoiceRequired: Boolean
        get() = mutableState.value.postureCalibrationChoiceRequired
        set(value) = mutableState.update { it.copy(postureCalibrationChoiceRequired = value) }

    /** Live metrics with the GPS tracker's totals: mileage and calories, then the speed, charts and score. */
    suspend fun onMetricsInput(input: MetricsUiInput) {
        mutableState.update { it.copy(mileageKm = formatDistanceKm(input.navStats.distanceMeters), calories = input.navStats.caloriesKcal.toString()) }
        DashboardFlowCollector(this, 4).emit(input)
    }

    private fun handleDeviceRideSwitchFailure(throwable: Throwable) {
        // Calibration failures become choice prompts with no error text; other failures show their
        // message.
        if (throwable is CalibrationException) {
            mutableState.update { it.copy(isActionInProgress = false, deviceAttachChoiceRequired = false, installationCalibrationChoiceRequired = true, error = null) }
        } else if (throwable is PostureCalibrationException) {
            mutableState.update { it.copy(isActionInProgress = false, deviceAttachChoiceRequired = false, postureCalibrationChoiceRequired = true, error = null) }
        } else {
            deviceError = false
            mutableState.update { it.copy(isActionInProgress = false, error = throwable.message ?: "切换有设备骑行失败") }
        }
    }

    /** 根据上一次速度样本计算加速度；没有可用的前一个样本时从 0 重新开始。 */
    fun smoothSpeed(speed: Float): Float {
        val now = System.currentTimeMillis()
        val previousSpeed = lastSpeed
        val previousTime = lastSpeedTime
        var acceleration = 0f
        // When moving off from a standstill (previous speed ≤ 0, current > 0), the baseline
        // restarts and acceleration is 0.
        if (previousSpeed != null && previousTime != null && (!(previousSpeed <= 0f) || !(speed > 0f))) {
            val computed = SampleMath.interpolate(previousSpeed, previousTime, speed, now)
            if (computed != null) {
                acceleration = computed
                lastSpeed = speed
                lastSpeedTime = now
                lastAcceleration = acceleration
            } else {
                acceleration = lastAcceleration
            }
        } else {
            lastSpeed = speed
            lastSpeedTime = now
            lastAcceleration = 0f
        }
        return acceleration
    }

    fun scheduleSave() {
        // The version counter ends the wait when saveVersion changes, even if cancel() is not
        // observed in time.
        val version = ++saveVersion
        saveJob?.cancel()
        saveJob = viewModelScope.launch(block = ResetStateDelay(version, this))
    }

    fun publishChartState() {
        // The pending flag is cleared first because this call rebuilds the whole chart state.
        chartRefreshPending = false
        val session = activeRideSession
        val sessionState = session.rideActivityFlow.value
        val rideRunning = sessionState == DeviceState.ACTIVE || sessionState == DeviceState.PAUSED
        val nextChartState = ButtonAnimator.chartStateFor(session.hasDevice, rideRunning, session.connectionStateProvider.value, sessionReady)
        mutableChartState.value = nextChartState
    }

    internal suspend fun saveRideRecord(startTime: Long, averageSpeed: Double, filterState: FreeRideSnapshot, samples: List<LocationSample>) {
        // With fewer than 2 samples there are no distinct start and end points, so nothing is
        // saved and no error is shown.
        if (samples.size < 2) return
        try {
            val endTime = System.currentTimeMillis()
            rideRepository.saveRide(startTime, endTime, filterState.distanceMeters, filterState.elapsedSecs, averageSpeed, samples.first().point, samples.last().point, samples)
        } catch (e: Exception) {
            mutableState.update { it.copy(error = "保存骑行记录失败，请重试") }
        }
    }

    fun cancelSave() {
        // Bumping the version stops any wait still running, which matches scheduleSave.
        saveVersion += 1
        saveJob?.cancel()
        saveJob = null
    }
}
