/*
 * Runs one ride session on top of a RideSessionManager state machine. Device frames from the BLE
 * collectors started in init, and phone fixes from onLocationSample, feed one RideTracker, and
 * each result is published through metricsFlow, the dashboard recorder and the chart store. User
 * actions (start, pause, resume, attach, finish, release) are serialized on sessionMutex, while
 * every change to the tracker in this file happens under rideMutex; where both are taken,
 * sessionMutex comes first. After most transitions, updateKeepAlive brings the foreground
 * services, the wake guard, the reconnect loop and the background scan in line with the current
 * state. ensureSessionRestored runs before the first read of session state and restores the
 * session only once.
 */
package app.ride2

import android.content.Intent
import android.os.Build
import app.api.CalibrationApi
import app.api.RideFinishApi as RideApi
import app.net.ErrorContextProvider
import scooter.link.RideData as DeviceFrame
import app.ride.finish.FinishOptions
import app.map.GeoPoint
import app.map.LocationSample
import app.map.TrackingController
import app.ride.location.RideLocationUpdates
import app.ride5.ChartHistory
import app.ride.metrics.MetricResult
import app.ride5.RideDashboardLogger
import app.ride5.RideMetricsSnapshot
import app.ride5.RideStateHolder
import app.ride5.RideTracker
import app.ride5.RideTrigger
import posture.calibration.PostureCalibrationSync
import app.ride.posture.RideStartRejectedException
import bluetooth2.BleScanner
import app.time.TimeProvider
import app.ride6.FilteredLocationTracker
import app.ride6.FreeRideSnapshot
import app.ride.util.NumberUtils
import app.ride.RideSoundPlayer
import app.ride.RideVibrationPlayer
import app.util.MiscUtils
import app.util.sensorSampleToJson
import app.ride3.BleClient
import app.ride3.BleHeartbeatManager
import app.ride3.ConnectionTrigger
import app.ride3.DeviceMessage
import scooter.link.Heartbeat
import app.ride3.ConnectionState
import app.ride3.DeviceStore
import app.ride3.RideDevice
import com.valvivio.novuto.core.ble.service.RideBleForegroundService
import com.valvivio.novuto.core.data.telemetry.RideFinishOutboxRepository
import com.valvivio.novuto.core.data.telemetry.TelemetryDao
import com.valvivio.novuto.core.data.telemetry.TelemetryRepository
import com.valvivio.novuto.core.network.dto.FinishRideRequest
import com.valvivio.novuto.feature.ride.session.RideKeepAliveForegroundService
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

/** The session controller's name in its link step (ConnectionStateCheck). */
typealias RideConnectionMonitor = RideSessionController

/**
 * 统一管理骑行会话、BLE 连接、数据结算。
 */
class RideSessionController(
    // DAO注入用于创建RideSessionManager
    telemetryDao: TelemetryDao,
    private val telemetryRepository: TelemetryRepository,
    finishOutboxRepository: RideFinishOutboxRepository,
    rideApi: RideApi,
    internal val deviceApi: CalibrationApi,
    internal val bleClient: BleClient,
    internal val deviceStore: DeviceStore,
    reconnectAnnouncer: FeedbackPlayer,
    internal val reconnectGuard: BleReconnectController?,
    private val transitionAudioPlayer: RideSoundPlayer,
    private val slopeAudioAnnouncer: RideVibrationPlayer,
    private val sessionGate: PostureCalibrationSync?,
    private val alertHandler: RideFinishSyncScheduler?,
    private val reconnectClient: RideFinishSyncer?,
    private val networkStatus: NetworkCheckerHolder,
    private val timeProvider: TimeProvider,
    private val chartStore: ChartHistory,
    internal val flowLogger: RotatingFileLogger,
    private val gpsLogger: SampleLogger,
    private val bleForegroundServiceController: SessionAction,
    private val keepAliveForegroundServiceController: SessionAction,
    internal val scanner: BleScanner?,
    internal val trackStore: FilteredLocationTracker?,
    private val sessionRecorder: RideDashboardLogger?,
    rideStateHolder: RideStateHolder?,
    authTokenProvider: ErrorContextProvider
) {
    /**
     * The state machine owns the session and its state; the controller reads state, session and
     * isStopping from it instead of keeping copies. Its rideCoordinator callback re-runs
     * updateKeepAlive, so transitions made inside the manager also refresh services and jobs.
     */
    internal val rideStateMachine = RideSessionManager(
        telemetryDao = telemetryDao,
        telemetryRepository = telemetryRepository,
        finishOutboxRepository = finishOutboxRepository,
        rideApi = rideApi,
        bleClient = bleClient,
        rideCoordinator = { updateKeepAlive() },
        flowLogger = flowLogger,
        networkStateProvider = networkStatus::isConnected,
        flowConfiguration = CalibrationCallback(this, 1),
        authTokenProvider = authTokenProvider
    )
    /**
     * The tracker that combines sensor and GPS input; in this file its fields change only while
     * rideMutex is held.
     */
    internal val metricsAccumulator: RideTracker = RideTracker()
    /**
     * Starts with the snapshot of a fresh tracker and is replaced with a recomputed snapshot after
     * each accepted frame or fix.
     */
    internal val metricsFlow: MutableStateFlow<RideMetricsSnapshot> = MutableStateFlow(metricsAccumulator.buildSnapshot())
    val metricsProvider: StateFlow<RideMetricsSnapshot> = metricsFlow.asStateFlow()
    val connectionStateProvider: StateFlow<ConnectionState> = bleClient.connectionState
    /**
     * True when the current session carries a non-blank device SN; set only in publishRideState.
     */
    internal val autoRideGate = MutableStateFlow(false)
    val autoRideGateStateFlow: StateFlow<Boolean> = autoRideGate.asStateFlow()
    val postureStateFlow: StateFlow<Int?> = bleClient.installationFlag
    val vehicleStateFlow: StateFlow<Int?> = bleClient.vehicleTypeFlow
    /**
     * Changed only by publishRideState, so the flow shows the state as of the last publish and not
     * every internal transition of the state machine.
     */
    private val rideActivityState: MutableStateFlow<RideState2> = MutableStateFlow(RideState2.IDLE)
    val rideActivityFlow: StateFlow<RideState2> = rideActivityState.asStateFlow()
    /**
     * A bound device found by the background scan; it is cleared whenever the scan stops or a
     * manual connect begins, and connectWithFallback requires it.
     */
    internal val deviceInfoFlow: MutableStateFlow<RideDevice?> = MutableStateFlow(null)
    val deviceInfoState: StateFlow<RideDevice?> = deviceInfoFlow.asStateFlow()

    // The dashboard's resume handler (ReceiverRouter case 10) reads the link and the device under these names.
    val connectionState: StateFlow<ConnectionState> get() = connectionStateProvider
    val activeDevice: StateFlow<RideDevice?> get() = deviceInfoState
    /**
     * Reads the SN of the current session, not the stored binding; hasDevice is the check for a
     * stored device.
     */
    fun hasPairedDevice(): Boolean = hasDeviceSn

    /**
     * Backs tryClaimOnce; nothing in this class resets it.
     */
    private val onceFlag = OnceFlag()
    /**
     * SupervisorJob keeps a failing collector or loop from cancelling the other coroutines in this
     * scope.
     */
    internal val rideScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Shares rideScope, and its jobs are started by updateKeepAlive and stopped by
     * cancelBackgroundJobs.
     */
    private val reconnectCoordinator = RideSessionManager2(bleClient, reconnectAnnouncer, rideScope)
    /**
     * Mutex is not reentrant: code that holds rideMutex must not call ensureSessionRestored,
     * resetRideMetrics or LockedSampleComputation, because each of these takes rideMutex again.
     */
    internal val rideMutex = Mutex()
    /**
     * pauseRideLocked and resumeRideLocked expect the caller to hold this lock already; taking it
     * again inside them would suspend forever.
     */
    internal val sessionMutex = Mutex()
    /** A finish request that waits, and its ride; cleared under [finishMutex] (clearPendingFinish). */
    internal val finishMutex = Mutex()
    /**
     * The deferred of the latest finish request and its ride id, both replaced together in
     * sendFinishRequest.
     */
    internal var pendingFinish: CompletableDeferred<Boolean>? = null
    internal var pendingRideId: String? = null
    /**
     * Auto-pause history, reset on every manual transition, every rejected fix and every change of
     * the auto-pause switch.
     */
    internal val stateTracker = AutoPauseTracker()
    private val connectionObserver = MotionDetector()

    private var sessionRestored = false
    /**
     * Guarded by synchronized(this) in updateKeepAlive, so each guard.start() is matched by at
     * most one guard.stop().
     */
    private var wakeLockHeld = false
    @Volatile
    private var deviceMoving: Boolean? = null
    @Volatile
    private var lastCadence: Int? = null
    private val autoPausedState = MutableStateFlow(false)
    /** Whether location auto-stop is paused (setAutoPaused), for the dashboard. */
    val autoPausedFlow: StateFlow<Boolean> = autoPausedState.asStateFlow()
    /**
     * Backed by autoPausedState so that every write also reaches autoPausedFlow.
     */
    private var autoPaused: Boolean
        get() = autoPausedState.value
        set(value) { autoPausedState.value = value }
    private var deviceJob: Job? = null
    private var scanJob: Job? = null
    /**
     * Set outside this file for a ride the user keeps without a device; it blocks the background
     * scan and is cleared by updateBackgroundScan once the ride is no longer ACTIVE or PAUSED.
     */
    internal var noDeviceRide = false
    internal var scanRetryCount = 0
    @Volatile
    internal var firstFrameReceived = false
    @Volatile
    private var latestMetrics: RideMetricsSnapshot = RideMetricsSnapshot()

    init {
        // The holder's provider is assigned under the holder's own lock, the same lock its readers
        // are expected to use.
        if (rideStateHolder != null) {
            val provider = { computeMetrics() }
            synchronized(rideStateHolder.lock) {
                rideStateHolder.metricsProvider = provider
            }
        }
        // Every completed reconnect re-arms the first-frame watch for the session.
        reconnectCoordinator.onConnected = { watchFirstFrame() }
        // When every reconnect attempt failed, the ride goes on without the device (GpsResumeTask).
        reconnectCoordinator.onDisconnected = { GpsResumeTask(this).run(); updateKeepAlive() }

        // Each change of the link state re-runs updateKeepAlive, so a connect or drop also
        // re-evaluates the wake guard and the background scan.
        rideScope.launch { bleClient.connectionState.collect { updateKeepAlive() } }
        // A new vehicle type from the device reaches the tracker under rideMutex, as
        // applyVehicleType needs.
        rideScope.launch { bleClient.vehicleTypeFlow.collect { rideMutex.withLock { applyVehicleType() } } }
        // The cast assumes bleClient is also a BleHeartbeatManager; if it is not, the cast throws
        // inside this coroutine, and SupervisorJob keeps the other collectors running.
        rideScope.launch { (bleClient as BleHeartbeatManager).sensorEventsFlow.filterIsInstance<DeviceFrame>().collect(DeviceStateCollector2(this@RideSessionController, 2)) }
        // The link's states and the device's messages (DeviceStateCollector2), and the device's
        // ride state after each reconnect (ConnectionCollector).
        rideScope.launch { bleClient.connectionState.collect(DeviceStateCollector2(this@RideSessionController, 0)) }
        rideScope.launch { bleClient.messages.collect(DeviceStateCollector2(this@RideSessionController, 1)) }
        rideScope.launch { ConnectionCollector(this@RideSessionController).run() }
        // Fixes that no screen takes (TrackingController's fallback) reach the ride here.
        @Suppress("UNCHECKED_CAST")
        TrackingController.onFallbackLocation = CalibrationCallback(this, 0) as (GeoPoint) -> Unit
    }

    /** 姿态校准状态：心跳已标记完成时同步记录，否则按本地记录判断已完成或已跳过 */
    internal suspend fun isPostureCalibrationReady(deviceKey: String, skipCheck: Boolean): Boolean {
        if (skipCheck) {
            return true
        }
        // Only a heartbeat posture flag of 2 counts as calibrated here; in that case completion is
        // also written through the gate, if there is one.
        val calibrated = bleClient.postureFlag.value == 2
        val gate = sessionGate
        if (calibrated) {
            gate?.completeCalibration(deviceKey)
            return true
        }
        // Without a gate there is no local record to consult, so an uncalibrated device is not
        // ready.
        if (gate == null) {
            return false
        }
        if (gate.repository.isCompleted(deviceKey)) {
            return true
        }
        return gate.repository.hasSkipped(deviceKey)
    }

    internal suspend fun onDeviceFrame(frame: DeviceFrame) {
        // Called before rideMutex is taken, because ensureSessionRestored locks rideMutex itself.
        ensureSessionRestored()
        // The result is a ScoreUpdate only for an ACTIVE ride with a connected device; every other
        // case gives null.
        val scoreUpdate: ScoreUpdate? = rideMutex.withLock {
            val state = rideStateMachine.state
            val connected = bleClient.connectionState.value == ConnectionState.CONNECTED
            // A frame that arrives while the link is not CONNECTED clears every motion input that
            // was derived from the device, so location-based auto-pause stops using stale cadence
            // or motion.
            if (!connected) {
                trackStore?.cadence = null
                trackStore?.moving = null
                lastCadence = null
                deviceMoving = null
                connectionObserver.reset()
            }
            // Frames count only in ACTIVE or PAUSED; a PAUSED frame still updates the sensors and
            // the published snapshot but yields no score.
            if (state !in setOf(RideState2.ACTIVE, RideState2.PAUSED) || !connected) {
                return@withLock null
            }
            // Read before firstFrameReceived is set below, so the log entry and the job
            // cancellation happen once per device attach.
            val isFirstFrame = !firstFrameReceived
            metricsAccumulator.updateSensors(
                frame.gx, frame.gy, frame.gz, frame.slopeLevel, frame.realtimeSlope, frame.posture, frame.cadence,
                timeProvider.nowMillis()
            )
            // The link is checked again after updateSensors; if it dropped in between, the sensor
            // values stay in the tracker but nothing is published and firstFrameReceived stays
            // false.
            if (bleClient.connectionState.value != ConnectionState.CONNECTED) {
                return@withLock null
            }
            firstFrameReceived = true
            // The detector answers true for a still device, false for a moving one.
            deviceMoving = connectionObserver.classify(
                timeProvider.nowMillis(), frame.ax, frame.ay, frame.az, frame.gx, frame.gy, frame.gz
            )?.not()
            trackStore?.moving = deviceMoving
            lastCadence = frame.cadence
            val snapshot = metricsAccumulator.buildSnapshot()
            applyMetricsSnapshot(snapshot)
            // The true flag marks this snapshot as carrying device data.
            val published = NumberUtils.recompute(snapshot, true)
            metricsFlow.value = published
            trackStore?.cadence = published.cadence
            // Only when the frame itself had no cadence does the recomputed cadence stand in.
            if (lastCadence == null) {
                lastCadence = published.cadence
            }
            publishMetrics(published, state)
            if (isFirstFrame) {
                // The first frame arrived, so the job that watchFirstFrame started is no longer
                // needed.
                cancelDeviceJob()
                flowLogger.log(
                    "仪表盘数据 | 收到首帧 A3 并写入实时指标 | state=" + state + " | speed=" + published.speedKmh +
                        " | slope=" + published.slopePercent + " | score=" + published.postureScore
                )
            }
            if (state == RideState2.ACTIVE) {
                ScoreUpdate(published.postureScore, published.paceScore, published.totalScore)
            } else {
                null
            }
        }
        // Called outside rideMutex for every frame, including ignored ones; the lambda returns the
        // score update computed above, or null.
        rideStateMachine.recordFrame(frame) { scoreUpdate }
        if (!networkStatus.isConnected()) {
            alertHandler?.schedule()
        }
        // Slope cues play only for ACTIVE rides with a connected device.
        if (scoreUpdate != null) {
            val announcer = slopeAudioAnnouncer
            val roadGrade = metricsFlow.value.slopeGradePercent
            val slopeCode = frame.posture
            val now = timeProvider.nowMillis()
            val gradeLevel = metricsFlow.value.slopeLevel
            // Evaluation is synchronized on the announcer, so the slope tracker's state changes
            // one caller at a time.
            val cue = synchronized(announcer) {
                announcer.slopeTracker.evaluate(roadGrade, slopeCode, now, gradeLevel)
            }
            if (cue != null) {
                // 按坡度提示码/等级选择提示音资源
                val sound: Int? = when (cue.code) {
                    1, 17 -> 2131623947
                    22, 25, 7, 8 -> 2131623948
                    else -> when (cue.level) {
                        0 -> 2131623954
                        1, 2 -> 2131623956
                        3 -> 2131623955
                        4, 5, 6 -> 2131623953
                        else -> null
                    }
                }
                if (sound != null) {
                    val player = announcer.player
                    // The sound plays on the player's handler thread, not in this coroutine.
                    player.handler.post { player.playNow(sound) }
                }
            }
        }
    }

    /**
     * Throws RideStartRejectedException unless the heartbeat reports an installation flag of
     * exactly 2 and a vehicle type of 0 or 1; for example, a vehicle type of 2 makes vehicleType
     * null and the start is rejected.
     */
    internal fun rejectIfNotReady(source: String) {
        val installed = bleClient.installationFlag.value == 2
        if (!installed) {
            flowLogger.log(
                "$source | 拒绝：设备心跳未完成安装校准 | installationFlag=" + bleClient.installationFlag.value
            )
            throw RideStartRejectedException("设备尚未完成安装校准或未选择车型，请先完成安装校准")
        }
        if (vehicleType == null) {
            flowLogger.log(
                "$source | 拒绝：心跳无车型，需重做安装校准 | vehicleType=" + bleClient.vehicleTypeFlow.value
            )
            throw RideStartRejectedException("设备心跳未上报车型，请重新完成安装校准并选择车型")
        }
    }

    /**
     * Takes rideMutex itself, so callers must not hold it. The tracker, the first-frame flag, the
     * kept total score and the published flow are cleared together, then the recorder under its
     * lock, then the chart store.
     */
    suspend fun resetRideMetrics() {
        rideMutex.withLock {
            metricsAccumulator.reset()
            firstFrameReceived = false
            latestMetrics = RideMetricsSnapshot()
            metricsFlow.value = RideMetricsSnapshot()
        }
        val recorder = sessionRecorder
        if (recorder != null) {
            synchronized(recorder.lock) {
                recorder.metrics = RideMetricsSnapshot()
                recorder.accumulator = FreeRideSnapshot()
                recorder.sessionState = RideState2.IDLE
                recorder.connectionState = null
                recorder.accelerationMps2 = 0.0f
            }
        }
        chartStore.clear()
    }

    /** 首次使用前恢复本地会话状态，仅执行一次 */
    suspend fun ensureSessionRestored() {
        // A lock-free fast path; the flag is checked again under rideMutex, so two concurrent
        // first callers restore only once.
        if (sessionRestored) {
            return
        }
        rideMutex.withLock {
            if (sessionRestored) {
                return@withLock
            }
            val state = rideStateMachine.restore()
            // The tracker's paused flag follows the restored state, so a session restored as
            // PAUSED does not accumulate metrics.
            metricsAccumulator.paused = when (state) {
                RideState2.PAUSED -> true
                else -> false
            }
            val deviceSn = rideStateMachine.session?.deviceSn
            // The vehicle type is applied only for a restored session with a device, while
            // rideMutex is already held as applyVehicleType needs.
            if (!deviceSn.isNullOrBlank()) {
                applyVehicleType()
            }
            sessionRestored = true
        }
    }

    /**
     * Restores the session, drops auto-pause history, reconciles services and jobs, then publishes
     * the restored state to the flows.
     */
    suspend fun restoreRideState(): RideState2 {
        ensureSessionRestored()
        sessionMutex.withLock {
            stateTracker.reset()
        }
        val state = rideStateMachine.state
        updateKeepAlive()
        publishRideState(state)
        return state
    }

    /**
     * Takes sessionMutex for the locked variant below.
     */
    suspend fun resumeRide(): Result<Unit> = sessionMutex.withLock {
        resumeRideLocked(true)
    }

    /**
     * Expects the caller to hold sessionMutex. The state machine resumes inside a GATT operation,
     * and the tracker is unpaused only if that succeeds.
     */
    suspend fun resumeRideLocked(resetAutoPause: Boolean): Result<Unit> {
        val result = runCatching<Unit> {
            bleClient.runGattOperation { rideStateMachine.resume() }
            rideMutex.withLock { metricsAccumulator.paused = false }
        }
        // onLocationSample passes false, so an auto-resume keeps the tracker history that produced
        // it.
        if (resetAutoPause) {
            stateTracker.reset()
        }
        // Services and jobs are reconciled whether the resume succeeded or failed.
        updateKeepAlive()
        val succeeded = result.isSuccess
        if (succeeded && !networkStatus.isConnected()) {
            alertHandler?.schedule()
        }
        publishRideState(rideStateMachine.state)
        // The track clock and the transition sound follow only a successful resume that left the
        // ride ACTIVE.
        if (succeeded && rideStateMachine.state == RideState2.ACTIVE) {
            // The ride's clock runs again, with or without a riding screen to follow the session.
            trackStore?.resume()
            val player = transitionAudioPlayer.player
            player.handler.post { player.playNow(2131623957) }
        }
        return result
    }

    suspend fun resumeAfterPostureCalibration(): Result<Unit> = sessionMutex.withLock {
        // Auto-pause switches back on. An already ACTIVE session is reported as a success without
        // another resume call.
        autoPaused = false
        stateTracker.reset()
        if (rideStateMachine.state == RideState2.ACTIVE) {
            flowLogger.log("姿态校准 | 原子继续骑行跳过 RESUME：会话已是 ACTIVE")
            Result.success(Unit)
        } else {
            resumeRideLocked(true)
        }
    }

    /** 有设备骑行中且尚未收到首帧时，启动设备数据任务 */
    fun watchFirstFrame() {
        // Any earlier watch is cancelled first, so at most one device job runs, and it stays
        // cancelled when the conditions below fail.
        cancelDeviceJob()
        val session = rideStateMachine.session ?: return
        if (rideStateMachine.state == RideState2.ACTIVE && !session.deviceSn.isNullOrBlank() &&
            bleClient.connectionState.value == ConnectionState.CONNECTED && !firstFrameReceived
        ) {
            deviceJob = rideScope.launch {
                DelayedRideResumeAction(this@RideSessionController, session)()
            }
        }
    }

    suspend fun setAutoPaused(paused: Boolean) {
        sessionMutex.withLock {
            // While autoPaused is true, onLocationSample skips auto-pause evaluation altogether.
            autoPaused = paused
            stateTracker.reset()
        }
        flowLogger.log("自动骑行状态 | 定位自动启停" + if (paused) "已暂停" else "已恢复")
    }

    /** 判断是否应在后台持续扫描目标设备 */
    fun canScanForDevice(): Boolean =
        scanner != null &&
            rideStateMachine.state in setOf(RideState2.ACTIVE, RideState2.PAUSED) &&
            bleClient.connectionState.value != ConnectionState.CONNECTED &&
            bleClient.isBluetoothEnabled() &&
            !bleClient.userDisconnected &&
            !noDeviceRide &&
            deviceStore.loadDevice() != null

    /** 判断骑行是否处于活跃状态（ACTIVE/PAUSED）且会话带有设备 SN */
    fun isRideActive(): Boolean {
        // A ride without a device SN counts as inactive here, so device-less rides release the
        // wake guard and stop the reconnect loop in updateKeepAlive.
        if (rideStateMachine.state in setOf(RideState2.ACTIVE, RideState2.PAUSED)) {
            val deviceSn = rideStateMachine.session?.deviceSn
            if (deviceSn != null && !deviceSn.isBlank()) {
                return true
            }
        }
        return false
    }

    /**
     * Starts the ride inside a GATT operation. StartRideFlow receives the inverted flags (no
     * device, check calibration) and reports back through the two Ref holders whether a ride
     * started and whether it started with a device.
     */
    suspend fun startRide(
        withDevice: Boolean,
        source: String?,
        routeId: Long?,
        skipCalibrationCheck: Boolean
    ): Result<Unit> {
        var frameWatchNeeded = false
        var rideStarted = false
        val result = runCatching<Unit> {
            bleClient.runGattOperation {
                val started = Ref.BooleanRef()
                val startedWithDevice = Ref.BooleanRef()
                StartRideFlow(this, !withDevice, source, routeId, started, !skipCalibrationCheck, startedWithDevice).run()
                rideStarted = started.element
                frameWatchNeeded = startedWithDevice.element
            }
        }
        val error = result.exceptionOrNull()
        // Cancellation is rethrown before any cleanup; every other error is returned after the
        // resets below.
        if (error != null && error is CancellationException) {
            throw error
        }
        // Auto-pause history and device motion are cleared whether or not the start succeeded.
        sessionMutex.withLock {
            stateTracker.reset()
            connectionObserver.reset()
            deviceMoving = null
            lastCadence = null
            trackStore?.moving = null
        }
        slopeAudioAnnouncer.reset()
        updateKeepAlive()
        publishRideState(rideStateMachine.state)
        val succeeded = result.isSuccess
        // The chart is cleared and the sound plays only when the flow reports that a ride actually
        // started.
        if (succeeded && rideStarted) {
            chartStore.clear()
            val player = transitionAudioPlayer.player
            player.handler.post { player.playNow(2131623957) }
        }
        if (!succeeded) {
            return result
        }
        rideMutex.withLock {
            // The tracker is unpaused only for a session that ended up ACTIVE.
            if (rideStateMachine.state == RideState2.ACTIVE) {
                metricsAccumulator.paused = false
            }
        }
        // The first-frame watch is armed only for a ride that started with its device.
        if (frameWatchNeeded) {
            watchFirstFrame()
        }
        return result
    }

    /**
     * Stops the device job and the reconnect coordinator's three jobs and clears its running and
     * connecting flags; the background scan job is left to updateBackgroundScan.
     */
    fun cancelBackgroundJobs() {
        cancelDeviceJob()
        val coordinator = reconnectCoordinator
        coordinator.isRunning.set(false)
        coordinator.isConnecting.set(false)
        coordinator.connectJob?.cancel()
        coordinator.connectJob = null
        coordinator.watchdogJob?.cancel()
        coordinator.watchdogJob = null
        coordinator.sessionJob?.cancel()
        coordinator.sessionJob = null
    }

    /** 按需管理保活 / BLE 前台服务：骑行中启动保活，有设备骑行时启动 BLE 前台服务，否则释放 */
    fun updateForegroundServices() {
        // For an ACTIVE or PAUSED ride the keep-alive service starts with a with_device extra, and
        // the location hook is installed, so each valid fix re-runs updateBackgroundScan;
        // otherwise the hook is removed and the service is told to release.
        if (rideStateMachine.state in setOf(RideState2.ACTIVE, RideState2.PAUSED)) {
            val deviceSn = rideStateMachine.session?.deviceSn
            val withDevice = deviceSn != null && !deviceSn.isBlank()
            val context = keepAliveForegroundServiceController.context
            context.startForegroundService(
                Intent(context, RideKeepAliveForegroundService::class.java)
                    .setAction("com.valvivio.novuto.feature.ride.action.KEEP_ALIVE_START")
                    .putExtra("with_device", withDevice)
            )
            RideLocationUpdates.rideListener = { updateBackgroundScan() }
        } else {
            RideLocationUpdates.rideListener = null
            val context = keepAliveForegroundServiceController.context
            context.startService(
                Intent(context, RideKeepAliveForegroundService::class.java)
                    .setAction("com.valvivio.novuto.feature.ride.action.KEEP_ALIVE_RELEASE")
            )
        }
        // 仅在 API 34 以下且有设备骑行时启动 BLE 前台服务，否则释放
        if (isRideActive() && Build.VERSION.SDK_INT < 34) {
            val context = bleForegroundServiceController.context
            context.startForegroundService(Intent(context, RideBleForegroundService::class.java))
        } else {
            val context = bleForegroundServiceController.context
            context.startService(
                Intent(context, RideBleForegroundService::class.java)
                    .setAction("com.valvivio.novuto.core.ble.action.RELEASE")
            )
        }
    }

    suspend fun syncPendingFinish() {
        try {
            // Without a syncer this returns quietly. settleFinished and the publish run only if
            // runLocked returns without throwing.
            val syncer = reconnectClient ?: return
            syncer.runLocked()
            rideStateMachine.settleFinished()
            publishRideState(rideStateMachine.state)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // 同步失败时忽略
        }
    }

    /** Restores the session once; a finish request may go only after a local finish awaits its sync. */
    internal suspend fun prepareForSync(): Boolean {
        ensureSessionRestored()
        return rideStateMachine.state == RideState2.FINISHED_PENDING_SYNC
    }

    /** Keeps [deferred] as the waiting finish of [rideId], runs the finish sync and completes it. */
    internal suspend fun sendFinishRequest(rideId: String, deferred: CompletableDeferred<Boolean>): Boolean {
        // The deferred and ride id are stored together under finishMutex before the sync starts.
        finishMutex.withLock {
            pendingFinish = deferred
            pendingRideId = rideId
        }
        // A null syncer counts as not sent, and only SyncResult.SUCCESS settles the finish.
        val sent = reconnectClient?.runLocked() == SyncResult.SUCCESS
        if (sent) {
            rideStateMachine.settleFinished()
        }
        // complete has no effect on a deferred that is already completed.
        deferred.complete(sent)
        return sent
    }

    /** 配置背景蓝牙扫描：满足条件时启动轮询，否则取消并记录日志 */
    fun updateBackgroundScan() {
        // When scanning is not allowed: cancel, clear any found device, and log a reason only if a
        // scan was running or a device had been found. The reason names the first failing
        // condition in the order below.
        if (!canScanForDevice()) {
            val wasScanning = scanJob != null || deviceInfoFlow.value != null
            scanJob?.cancel()
            scanJob = null
            deviceInfoFlow.value = null
            if (wasScanning) {
                flowLogger.log(
                    "骑行 | 后台扫描停止 | 原因=" + when {
                        scanner == null -> "扫描器不可用"
                        rideStateMachine.state !in setOf(RideState2.ACTIVE, RideState2.PAUSED) -> "骑行已结束"
                        bleClient.connectionState.value == ConnectionState.CONNECTED -> "设备连接成功"
                        !bleClient.isBluetoothEnabled() -> "手机蓝牙已关闭"
                        bleClient.userDisconnected -> "用户手动断开设备"
                        deviceStore.loadDevice() == null -> "没有已绑定设备"
                        noDeviceRide -> "用户选择无设备骑行"
                        else -> "扫描条件不满足"
                    }
                )
            }
            // Once the ride is over, the device-less choice and the retry count are cleared for
            // the next ride.
            if (rideStateMachine.state !in setOf(RideState2.ACTIVE, RideState2.PAUSED)) {
                noDeviceRide = false
                scanRetryCount = 0
            }
            return
        }
        // A new loop starts only when no device has been found yet and no loop is still running,
        // so repeated calls from location fixes do not stack loops.
        if (!noDeviceRide && deviceInfoFlow.value == null) {
            val job = scanJob
            if (job == null || !job.isActive) {
                flowLogger.log("骑行 | 后台轮询扫描启动 | 扫描窗口=10000ms | 间隔=60000ms")
                scanJob = rideScope.launch {
                    RideScanLoop(this@RideSessionController).run()
                }
            }
        }
    }

    /** 先刷新前台服务，再按骑行状态持有/释放 WakeLock 并启停重连循环，最后刷新后台扫描 */
    fun updateKeepAlive() {
        // The reconnect loop is launched in the coordinator's scope only when no live loop exists.
        // When the ride is inactive or has no device, the guard is released and all background
        // jobs stop; the scan is re-evaluated in both cases.
        updateForegroundServices()
        val active = isRideActive()
        val guard = reconnectGuard
        if (active) {
            synchronized(this) {
                if (guard != null && !wakeLockHeld) {
                    wakeLockHeld = true
                    guard.start()
                }
            }
            val coordinator = reconnectCoordinator
            val loop = coordinator.sessionJob
            if (loop == null || !loop.isActive) {
                coordinator.sessionJob = coordinator.scope.launch { coordinator.runReconnectLoop() }
            }
        } else {
            synchronized(this) {
                if (wakeLockHeld) {
                    wakeLockHeld = false
                    // stop() never takes the guard's count below zero.
                    guard?.stop()
                }
            }
            cancelBackgroundJobs()
        }
        updateBackgroundScan()
    }

    suspend fun disconnectDevice() {
        // The disconnect runs as a GATT operation with the reconnect-cancel trigger.
        bleClient.runGattOperation { bleClient.disconnectDevice(ConnectionTrigger.RIDE_RECONNECT_CANCEL) }
        sessionMutex.withLock {
            stateTracker.reset()
        }
        slopeAudioAnnouncer.reset()
        cancelBackgroundJobs()
        // Only the services are refreshed here; the resulting change of link state reaches
        // updateKeepAlive through the connectionState collector in init.
        updateForegroundServices()
    }

    /** 设备解绑后丢弃当前骑行会话（H5 clearAfterUnbind），指标一并清空。 */
    suspend fun releaseRide() {
        // Nothing is reset while a Flash transfer is active (FlashTransferGuard).
        sessionMutex.withLock {
            // Both steps run under sessionMutex, so a pause, resume or finish cannot interleave
            // with the release.
            FlashTransferGuard(this)()
            RideSessionIdleJob(this)()
        }
        // Metrics are reset after sessionMutex is released; resetRideMetrics takes rideMutex
        // itself.
        resetRideMetrics()
    }

    suspend fun attachDeviceToRide(resume: Boolean): Result<Unit> = runCatching {
        // Any failure, including a missing connection (the check below throws), comes back as
        // Result.failure.
        ensureSessionRestored()
        check(bleClient.connectionState.value == ConnectionState.CONNECTED) { "未连接骑行设备" }
        // Resolved before sessionMutex is taken, so waiting for a heartbeat does not hold up pause
        // or resume.
        val postureFlag = resolvePostureFlag()
        // Under sessionMutex, as pause, resume and finish are: one tapped during the join waits for it.
        sessionMutex.withLock { bleClient.runGattOperation { DeviceStarter(this, resume, postureFlag).run() } }
        publishRideState(rideStateMachine.state)
    }

    /** Before a device joins the ride (DeviceStarter, under rideMutex): no frame of it has come yet. */
    internal fun prepareForAttach() {
        firstFrameReceived = false
    }

    /** 已连接时等待心跳上报安装标记，超时返回 false */
    suspend fun isDeviceReadyAfterDelay(timeout: Long): Boolean {
        // A device that is not connected is never ready. A known installation flag of any value
        // returns at once; otherwise ActiveSessionCollector gets up to timeout ms, and only a
        // non-null result counts as ready.
        if (bleClient.connectionState.value != ConnectionState.CONNECTED) {
            return false
        }
        if (bleClient.installationFlag.value != null) {
            return true
        }
        val flag = withTimeoutOrNull(timeout) {
            ActiveSessionCollector(this@RideSessionController).run()
        }
        return flag != null
    }

    suspend fun resolvePostureFlag(): Int {
        // A posture flag of 0, 1 or 2 is returned at once; other values or null fall through.
        bleClient.postureFlag.value?.takeIf { it in 0 until 3 }?.let { return it }
        // A bounded wait of up to INSTALLATION_WAIT_MS for the heartbeat; its result is ignored
        // and the flag is read again.
        isDeviceReadyAfterDelay(INSTALLATION_WAIT_MS)
        bleClient.postureFlag.value?.takeIf { it in 0 until 3 }?.let { return it }
        // The last step suspends until a heartbeat with a posture flag of 0, 1 or 2 arrives, and
        // it has no timeout of its own.
        return bleClient.messages.filterIsInstance<DeviceMessage>().map { it.message }.filterIsInstance<Heartbeat>()
            .filter { it.postureFlag in 0 until 3 }
            .map { it.postureFlag }
            .first()
    }

    fun cancelDeviceJob() {
        deviceJob?.cancel()
        deviceJob = null
    }

    /**
     * Only the first call on this controller returns true; every later call returns false.
     */
    fun tryClaimOnce(): Boolean = synchronized(onceFlag) {
        if (onceFlag.claimed) {
            false
        } else {
            onceFlag.claimed = true
            true
        }
    }

    suspend fun connectBleDevice(): Result<Unit> {
        val result = runCatching<Unit> {
            // A device found by the scan is preferred over the stored binding; with neither,
            // error() throws and the result is a failure.
            val device = deviceInfoFlow.value ?: deviceStore.loadDevice() ?: error("没有已绑定设备")
            flowLogger.log("骑行 | 角标手动连接 | 后台扫描停止 | " + device.address)
            // The background scan stops before connecting and the found device is cleared.
            scanJob?.cancel()
            scanJob = null
            deviceInfoFlow.value = null
            bleClient.connectDevice(device)
            // A timeout yields null, which fails the check below; only an explicit true counts as
            // connected.
            val connected = withTimeoutOrNull(CONNECT_TIMEOUT_MS) {
                awaitConnected()(this)
            }
            check(connected == true) { "连接骑行设备超时" }
            flowLogger.log("骑行 | 角标手动连接成功 | " + device.address)
        }
        val error = result.exceptionOrNull()
        if (error != null) {
            flowLogger.log("骑行 | 角标手动连接失败 | " + error.message)
            // On any failure the scan conditions are re-evaluated, so background polling can start
            // again.
            updateBackgroundScan()
        }
        return result
    }

    suspend fun connectWithFallback(): Result<Unit> {
        val result = runCatching<Unit> {
            // Unlike connectBleDevice, only a device found by the scan is accepted here;
            // requireNotNull throws when there is none.
            val device = requireNotNull(deviceInfoFlow.value) { "未发现可接入的绑定设备" }
            val address = device.address
            flowLogger.log("无设备骑行 | 后台扫描停止 | 原因=用户选择有设备骑行，准备连接 " + address)
            scanJob?.cancel()
            scanJob = null
            deviceInfoFlow.value = null
            flowLogger.log("无设备骑行 | 用户选择有设备骑行，开始连接 " + address)
            bleClient.connectDevice(device)
            val connected = withTimeoutOrNull(CONNECT_TIMEOUT_MS) {
                awaitConnected()(this)
            }
            check(connected == true) { "连接骑行设备超时" }
        }
        val error = result.exceptionOrNull()
        if (error != null) {
            flowLogger.log("无设备骑行 | 选择有设备骑行连接失败 | " + error.message)
            // As in connectBleDevice, a failure re-evaluates the background scan.
            updateBackgroundScan()
        }
        return result
    }

    suspend fun submitFinishRide(request: FinishRideRequest, options: FinishOptions): Result<Unit> {
        var result: Result<Unit> = Result.success(Unit)
        // The restore, the job cancellation and the finish all run under sessionMutex, so no pause
        // or resume can interleave with them.
        sessionMutex.withLock {
            val outcome = runCatching<Unit> {
                ensureSessionRestored()
                cancelBackgroundJobs()
                rideStateMachine.finish(request)
            }
            val error = outcome.exceptionOrNull()
            if (error != null) {
                if (error is CancellationException) {
                    throw error
                }
                // If the state machine had already entered a finishing or finished state before
                // failing, the error is logged and the finish counts as a success.
                if (rideStateMachine.state in setOf(
                        RideState2.FINISHED_PENDING_SYNC, RideState2.FINISHED, RideState2.FINISHING
                    )
                ) {
                    flowLogger.log("停止骑行 | 本地已结束，忽略后续异常 | " + error.message)
                } else {
                    result = Result.failure(error)
                }
            }
            if (result.isSuccess) {
                stateTracker.reset()
                slopeAudioAnnouncer.reset()
            }
        }
        // On failure services are reconciled and the state republished; metrics are kept.
        if (result.isFailure) {
            updateKeepAlive()
            publishRideState(rideStateMachine.state)
            return result
        }
        // On success metrics are cleared, the scheduler is armed and an immediate sync is tried,
        // then the state is published.
        resetRideMetrics()
        alertHandler?.schedule()
        syncPendingFinish()
        publishRideState(rideStateMachine.state)
        return result
    }

    /**
     * Builds the holder's three scores. Example: a kept total of 120, and a recomputed snapshot
     * with pace 55.5 and posture 80, give (80.0, 55.5, 100.0). With no pace score and a total of
     * 70 the result is (70.0, null, 70.0), and with neither it is all null.
     */
    fun computeMetrics(): MetricResult {
        val current = metricsFlow.value
        var totalScore = latestMetrics.totalScore
        // The recompute counts device data only when the current snapshot has a location sample.
        val snapshot = NumberUtils.recompute(current, current.hasLocationSample)
        if (totalScore == null) {
            totalScore = snapshot.totalScore
        }
        val score: Double? = totalScore?.coerceIn(0, 100)?.toDouble()
        val paceScore = snapshot.paceScore
        if (paceScore == null && score == null) {
            return MetricResult(null, null, null)
        }
        // The posture score is used only when a pace score exists.
        val postureScore: Double? = if (paceScore == null) {
            null
        } else {
            snapshot.postureScore?.coerceIn(0, 100)?.toDouble()
        }
        val displayScore = postureScore ?: score
        val coerced = paceScore?.coerceIn(0.0, 100.0)
        return MetricResult(displayScore, coerced, score)
    }

    suspend fun flushTelemetry() {
        ensureSessionRestored()
        // Without a session there is nothing to flush.
        val session = rideStateMachine.session ?: return
        telemetryRepository.flushRidePoints(session.businessId)
    }

    val hasDevice: Boolean get() = deviceStore.loadDevice() != null

    /**
     * Only vehicle types 0 and 1 are accepted; any other value, or none, gives null.
     */
    val vehicleType: Int? get() = bleClient.vehicleTypeFlow.value?.takeIf { it in 0 until 2 }

    val hasDeviceSn: Boolean get() = !rideStateMachine.session?.deviceSn.isNullOrBlank()

    suspend fun isRideStopping(): Boolean {
        ensureSessionRestored()
        return rideStateMachine.isStopping
    }

    /**
     * Without a recorder this does nothing. The recorder's fields are written under its lock, and
     * the connection state is read just before that.
     */
    fun publishMetrics(state: RideMetricsSnapshot, activity: RideState2) {
        val logger = sessionRecorder ?: return
        val connection = bleClient.connectionState.value
        synchronized(logger.lock) {
            logger.metrics = state
            logger.sessionState = activity
            logger.connectionState = connection
            logger.accelerationMps2 = state.displayAccelerationMps2
            // A log entry is recorded only for states in activeStates, but the fields above are
            // always updated.
            if (activity in RideDashboardLogger.activeStates) {
                logger.logDashboard(RideTrigger.METRICS)
            }
        }
    }

    suspend fun onLocationSample(location: LocationSample, expectedState: RideState2?): LocationSampleResult {
        // A fix with an invalid position is refused without any lock; it is logged only during an
        // ACTIVE or PAUSED ride.
        if (!MiscUtils.isValidLatLng(location)) {
            val state = rideStateMachine.state
            if (state in setOf(RideState2.ACTIVE, RideState2.PAUSED)) {
                gpsLogger.append(location, state, false)
            }
            return LocationSampleResult(false, rideStateMachine.state)
        }
        // The hook the ride sets while it runs: each fix re-checks the background scan.
        RideLocationUpdates.rideListener?.invoke()
        return sessionMutex.withLock {
            val state = rideStateMachine.state
            // expectedState lets the caller have the fix refused if the state changed since the
            // caller read it; a stopping ride also refuses fixes.
            val accepting = (expectedState == null || state == expectedState) &&
                state in setOf(RideState2.ACTIVE, RideState2.PAUSED) && !rideStateMachine.isStopping
            if (!accepting) {
                if (state in setOf(RideState2.ACTIVE, RideState2.PAUSED)) {
                    gpsLogger.append(location, state, false)
                }
                // Every refused fix clears the auto-pause history.
                stateTracker.reset()
                return@withLock LocationSampleResult(false, rideStateMachine.state)
            }
            if (autoPaused) {
                stateTracker.reset()
            } else {
                val now = timeProvider.nowMillis()
                val deviceSn = rideStateMachine.session?.deviceSn
                val withDevice = deviceSn != null && !deviceSn.isBlank()
                // Cadence and motion from the device feed auto-pause only while the ride's device
                // is connected; otherwise both are passed as null.
                val useDeviceData = withDevice &&
                    bleClient.connectionState.value == ConnectionState.CONNECTED
                val tracker = trackStore
                // 优先使用滤波后的速度，无效时回退到定位速度
                val speedKmh = if (tracker != null) {
                    // The filtered speed is used when the tracker has counted a fix and it is finite
                    // and not negative. Otherwise the fix speed is converted, for example 5 m/s × 3.6 = 18 km/h.
                    tracker.currentState().takeIf { it.hasLocationSample }?.speedKmh?.takeIf { it.isFinite() && it >= 0.0 }
                        ?: (location.speedMps * 3.6)
                } else {
                    location.speedMps * 3.6
                }
                val input = RideMotionSignals(
                    speedKmh,
                    if (useDeviceData) lastCadence else null,
                    if (useDeviceData) deviceMoving else null,
                    withDevice,
                    0.0,
                    location.accuracy
                )
                // sessionMutex is already held here, so the Locked variants are called, with false
                // so that the tracker keeps the history that triggered the transition.
                when (stateTracker.onLocationUpdate(state, location, now, input)) {
                    AutoPauseResult.NONE -> Unit
                    AutoPauseResult.PAUSE -> pauseRideLocked(false)
                    AutoPauseResult.RESUME -> resumeRideLocked(false)
                }
            }
            // The state is read again because the auto-pause step may have just paused or resumed
            // the ride.
            val currentState = rideStateMachine.state
            if (currentState != RideState2.ACTIVE) {
                // A paused ride accepts the fix and logs it but updates no metrics or track.
                if (currentState == RideState2.PAUSED) {
                    gpsLogger.append(location, currentState, true)
                }
                return@withLock LocationSampleResult(true, rideStateMachine.state)
            }
            var targetReachedNow = false
            // The fix's speed sample (LockedSampleComputation takes rideMutex itself).
            LockedSampleComputation(this@RideSessionController, location.speedMps * 3.6, timeProvider.nowMillis()).compute()
            rideMutex.withLock {
                // Read before the GPS update, so targetReachedNow is true only on a change from
                // false to true: the sound plays once, and not again while the flag stays set.
                val wasReached = metricsAccumulator.buildSnapshot().postureChangeRequired
                val position = location.position
                metricsAccumulator.updateGps(
                    position.latitude, position.longitude, location.speedMps * 3.6, timeProvider.nowMillis()
                )
                // Device data counts only after a first frame of a still-connected device.
                val withDeviceData = firstFrameReceived &&
                    bleClient.connectionState.value == ConnectionState.CONNECTED
                val snapshot = metricsAccumulator.buildSnapshot()
                applyMetricsSnapshot(snapshot)
                val published = NumberUtils.recompute(snapshot, withDeviceData)
                metricsFlow.value = published
                publishMetrics(published, currentState)
                targetReachedNow = !wasReached && metricsFlow.value.postureChangeRequired
            }
            val manager = rideStateMachine
            // The last location is kept only for an ACTIVE session.
            if (manager.state == RideState2.ACTIVE && MiscUtils.isValidLatLng(location) && manager.session != null) {
                manager.lastLocation = location
            }
            val session = rideStateMachine.session
            val sessionDeviceSn = session?.deviceSn
            val withDevice = sessionDeviceSn != null && !sessionDeviceSn.isBlank()
            val connected = bleClient.connectionState.value == ConnectionState.CONNECTED
            // 无设备或设备未连接时，由手机定位记录轨迹点
            if (session != null && (!withDevice || !connected)) {
                val timestamp = System.currentTimeMillis()
                val position = location.position
                val current = manager.session
                if (current != null) {
                    manager.telemetryRepository.saveTrackPoint(
                        current.businessId, timestamp, position.latitude, position.longitude
                    )
                }
                val payload = sensorSampleToJson(
                    RideTelemetryPoint(
                        timestamp, null, null, null, null, null, null,
                        location.speedMps * 3.6, position.latitude, position.longitude, null
                    )
                )
                telemetryRepository.enqueueRidePoint(session.businessId, session.deviceSn, payload)
            }
            if (!networkStatus.isConnected()) {
                alertHandler?.schedule()
            }
            if (targetReachedNow) {
                val player = slopeAudioAnnouncer.player
                player.handler.post { player.playNow(2131623951) }
            }
            // Accepted ACTIVE fixes are logged with the ACTIVE state and a true flag.
            gpsLogger.append(location, RideState2.ACTIVE, true)
            LocationSampleResult(true, rideStateMachine.state)
        }
    }

    /** A fix for the ride (CalibrationCallback kind 0): the sample, and the track while ACTIVE. */
    suspend fun onLocationUpdate(point: GeoPoint) = ActiveStateNotifier(this, point).run()

    /**
     * Takes sessionMutex for the locked variant below.
     */
    suspend fun pauseRide(): Result<Unit> = sessionMutex.withLock {
        pauseRideLocked(true)
    }

    /**
     * Expects sessionMutex to be held. The device job is cancelled first, so a failed pause
     * re-arms it below for a ride that is still ACTIVE.
     */
    suspend fun pauseRideLocked(resetAutoPause: Boolean): Result<Unit> {
        cancelDeviceJob()
        val result = runCatching<Unit> {
            // Called without rideMutex held, because ensureSessionRestored takes it.
            ensureSessionRestored()
            rideStateMachine.pause()
            rideMutex.withLock {
                metricsAccumulator.paused = true
            }
        }
        val pauseError = result.exceptionOrNull()
        // Cancellation is rethrown; any other failure is returned in the result.
        if (pauseError is CancellationException) {
            throw pauseError
        }
        if (resetAutoPause) {
            stateTracker.reset()
        }
        val succeeded = result.isSuccess
        if (succeeded) {
            updateKeepAlive()
            if (!networkStatus.isConnected()) {
                alertHandler?.schedule()
            }
        } else {
            val manager = rideStateMachine
            // A failed pause of a ride that is still ACTIVE and not stopping re-arms the
            // first-frame watch; otherwise all background jobs stop.
            if (manager.state == RideState2.ACTIVE && !manager.isStopping) {
                watchFirstFrame()
            } else {
                cancelBackgroundJobs()
            }
        }
        publishRideState(rideStateMachine.state)
        // Only a successful pause that reached PAUSED clears device motion, stops the track clock
        // and plays the pause sound.
        if (succeeded && rideStateMachine.state == RideState2.PAUSED) {
            deviceMoving = null
            connectionObserver.reset()
            trackStore?.moving = null
            // The ride's clock stops, with or without a riding screen to follow the session.
            trackStore?.stop()
            val player = transitionAudioPlayer.player
            player.handler.post { player.playNow(2131623952) }
        }
        return result
    }

    suspend fun loadRideSummary() = run {
        ensureSessionRestored()
        rideStateMachine.loadSummary()
    }

    fun publishRideState(state: RideState2) {
        rideActivityState.value = state
        // The gate follows the session's device SN, not the link state.
        autoRideGate.value = !rideStateMachine.session?.deviceSn.isNullOrBlank()
    }

    fun applyVehicleType() {
        // Does nothing without a valid vehicle type. Callers in this file hold rideMutex.
        val type = vehicleType ?: return
        val tracker = metricsAccumulator
        require(type in 0 until 2)
        // A change of sport type clears the segment and threshold state, so no progress carries
        // over from the other type; the same type keeps it.
        if (tracker.sportType != type) {
            tracker.sportType = type
            tracker.baselineSegment = null
            tracker.segmentDistance = 0.0
            tracker.overThreshold = false
            tracker.stepIndex = 0
        }
        val snapshot = metricsAccumulator.buildSnapshot()
        applyMetricsSnapshot(snapshot)
        // The republished snapshot counts device data only after a first frame.
        metricsFlow.value = NumberUtils.recompute(snapshot, firstFrameReceived)
    }

    /** 保留最近一次有效的总分 */
    fun applyMetricsSnapshot(snapshot: RideMetricsSnapshot) {
        // Example: with a kept total of 85, a snapshot without a total keeps 85 and takes every
        // other field from the snapshot, while a snapshot total of 90 replaces it.
        latestMetrics = snapshot.copy(totalScore = snapshot.totalScore ?: latestMetrics.totalScore)
    }

    private companion object {
        /**
         * The bounded wait that resolvePostureFlag uses before its unbounded one;
         * CONNECT_TIMEOUT_MS bounds both connect methods.
         */
        const val INSTALLATION_WAIT_MS = 10_000L
        const val CONNECT_TIMEOUT_MS = 15_000L
    }
}
