package app.ride5

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.dialog.ModifierHolder
import app.map.LocationSample
import app.ride2.RideSessionController
import app.ride2.DeviceState
import app.ride2.RotatingFileLogger
import app.ride2.PolylineEncoder
import app.ride3.ConnectionState
import app.ride6.FilteredLocationTracker
import app.ride6.FreeRideSnapshot
import app.ride6.RideStatus
import app.ride6.RideUiUtils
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
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import posture.calibration.CalibrationException
import posture.calibration.PostureCalibrationException
import java.text.SimpleDateFormat
import java.util.Locale
import javax.inject.Inject

@HiltViewModel
class RideDashboardViewModel @Inject constructor(
    internal val activeRideSession: RideSessionController,
    private val rideStatsStore: FilteredLocationTracker,
    private val chartStore: ChartHistory,
    private val rideRepository: RideRepository,
    private val timeProvider: TimeProvider,
    private val flowLogger: RotatingFileLogger,
) : ViewModel() {
    /**
     * Arguments are positional, so their order must match RidingDashboardState's parameter list.
     */
    private val mutableState = MutableStateFlow(
        RidingDashboardState(
            0f, false, 0f, null, null, 0f, null, null, 0, "0.0", "00:00:00", "0", DeviceState.IDLE,
            false, false, false, false, false, false, false, false, false, false, false, 0, 0, false, null,
            emptyList(), emptyList(), "", null,
        ),
    )
    val state: StateFlow<RidingDashboardState> = mutableState.asStateFlow()
    /** The writable state, for the stop upload's chunk progress (CalibrationContentLambda case 5). */
    internal val uiState: MutableStateFlow<RidingDashboardState> get() = mutableState
    private val mutableChartState = MutableStateFlow(ModifierHolder(showSpeedSeries = false, showSlopeSeries = false))
    val chartState: StateFlow<ModifierHolder> = mutableChartState.asStateFlow()
    private var chartRefreshPending = false
    private var rideStartTime = 0L
    private var sampleJob: Job? = null
    private var saveJob: Job? = null
    private var saveVersion = 0L
    private var isStopping = false
    private var autoPaused = false
    private var deviceError = false
    private var rideActive = false
    private var ridePaused = false
    private var hasGps = false
    private var lastSpeed: Float? = null
    private var lastSpeedTime: Long? = null
    private var lastAcceleration = 0f

    companion object { val timeFormat = SimpleDateFormat("HH:mm", Locale.CHINA) }
    init {
        flowLogger.log("仪表盘 | ViewModel 已创建，等待会话状态和实时数据")
        viewModelScope.launch { activeRideSession.rideActivityFlow.collect { sessionState -> mutableState.update { it.copy(sessionState = sessionState) } } }
        // Only ACTIVE runs the one-second chart refresh loop; PAUSED and every other state cancel
        // it.
        viewModelScope.launch { activeRideSession.rideActivityFlow.collect { sessionState -> rideActive = sessionState == DeviceState.ACTIVE; ridePaused = sessionState == DeviceState.PAUSED; if (rideActive) restartSaveJob() else cancelSaveJob() } }
        // Any connection change republishes the chart state at once instead of waiting for the
        // next tick.
        viewModelScope.launch { activeRideSession.connectionStateProvider.collect { chartRefreshPending = true; publishChartState() } }
        // Acceleration is computed before the state update. ChartHistory keeps at most one sample
        // per second, so most of these calls are dropped there.
        viewModelScope.launch { activeRideSession.metricsProvider.collect { metrics -> val speed = metrics.speedKmh.toFloat(); val acceleration = computeAcceleration(speed); mutableState.update { it.copy(speedKmh = speed, acceleration = acceleration) }; chartStore.addSample(speed, metrics.slopeGradePercent.toFloat()) } }
        viewModelScope.launch { activeRideSession.connectionStateProvider.map { it == ConnectionState.DISCONNECTED && activeRideSession.hasDeviceSn }.collect { deviceError = it } }
        viewModelScope.launch { activeRideSession.metricsProvider.map { it.hasLocationSample }.collect { hasGps = it } }
        viewModelScope.launch { activeRideSession.autoPausedFlow.collect { autoPaused = it } }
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
                activeRideSession.ensureSessionRestored(); require(activeRideSession.hasDevice) { "请先连接并选择设备" }; activeRideSession.startRide(!offline, "ride_dashboard", null, sessionFatal).getOrThrow(); hasGps = activeRideSession.metricsProvider.value.hasLocationSample; rideStartTime = System.currentTimeMillis()
                mutableState.update { it.copy(isActionInProgress = false) }; publishChartState()
            }.onFailure { throwable -> mutableState.update { it.copy(error = throwable.message ?: "开启骑行失败", isActionInProgress = false) } }
        }
    }

    /** The control bar's main button: starts a ready ride, pauses a running one, resumes a paused one. */
    fun onToggleRecording() {
        when (mutableState.value.sessionState) {
            DeviceState.ACTIVE -> viewModelScope.launch { activeRideSession.pauseRide() }
            DeviceState.PAUSED -> viewModelScope.launch { activeRideSession.resumeRide() }
            else -> if (RideUiUtils.controlOf(mutableState.value.sessionState) == RideStatus.READY_TO_START) startRide(offline = false, sessionFatal = false)
        }
    }

    /** "Later" on the finish-retry prompt: the ride stays unfinished until the next finish. */
    fun dismissFinishRetry() = mutableState.update { it.copy(finishRetryPending = false) }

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
        viewModelScope.launch {
            runCatching { activeRideSession.submitFinishRide(request) { progress -> mutableState.update { it.copy(stopUploadFlushedChunkCount = progress.flushedChunks, stopUploadTotalChunkCount = progress.totalChunks) } }.getOrThrow() }
                .onSuccess {
                    // The local record is saved only after the session end succeeds. A save error
                    // stays shown, because the next update does not touch error.
                    saveRideRecord(startTime, averageSpeed, filterState, samples)
                    mutableState.update { it.copy(isFinishing = false, finishRetryPending = false) }
                }
                .onFailure { throwable -> mutableState.update { it.copy(error = throwable.message ?: "结束骑行失败，请稍后重试", isFinishing = false, finishRetryPending = true) } }
        }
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
    private fun computeAcceleration(speed: Float): Float {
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

    private fun restartSaveJob() {
        // The version counter ends the loop when saveVersion changes, even if cancel() is not
        // observed in time.
        val version = ++saveVersion
        saveJob?.cancel()
        saveJob = viewModelScope.launch {
            while (saveVersion == version) { delay(1000L); publishChartState() }
        }
    }

    private fun publishChartState() {
        // The pending flag is cleared first because this call rebuilds the whole chart state.
        chartRefreshPending = false
        val session = activeRideSession
        val sessionState = session.rideActivityFlow.value
        val rideRunning = sessionState == DeviceState.ACTIVE || sessionState == DeviceState.PAUSED
        val nextChartState = ModifierHolder(showSpeedSeries = rideRunning, showSlopeSeries = rideRunning && session.connectionStateProvider.value == ConnectionState.CONNECTED)
        mutableChartState.value = nextChartState
    }

    private suspend fun saveRideRecord(startTime: Long, averageSpeed: Double, filterState: FreeRideSnapshot, samples: List<LocationSample>) {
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

    private fun cancelSaveJob() {
        // Bumping the version stops any loop still running, which matches restartSaveJob.
        saveVersion += 1
        saveJob?.cancel()
        saveJob = null
    }
}
