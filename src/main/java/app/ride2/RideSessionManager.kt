package app.ride2

import app.api.RideFinishApi as RideApi
import app.map.LocationSample
import app.net.ErrorContextProvider
import app.ride3.BleClient
import app.ride3.BleHeartbeatManager
import app.ride3.CalibrationMode
import app.ride3.ConnectionState
import app.ride3.RideDevice
import app.ride3.RideFlowConfiguration
import app.util.sensorSampleToJson
import com.valvivio.novuto.core.data.telemetry.RideFinishOutboxRepository
import com.valvivio.novuto.core.data.telemetry.RideSessionEntity
import com.valvivio.novuto.core.data.telemetry.TelemetryDao
import com.valvivio.novuto.core.data.telemetry.TelemetryRepository
import com.valvivio.novuto.core.network.HttpFailureDiagnostics
import com.valvivio.novuto.core.network.dto.FinishRideRequest
import com.valvivio.novuto.core.network.dto.RideDeviceRequest
import com.valvivio.novuto.core.network.dto.StartRideRequest
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.withContext
import scooter.link.BleMessage
import scooter.link.RideData

/**
 * 骑行会话状态机：开始、暂停、继续、结束与恢复。
 *
 * The session row lives in Room (ride_sessions) with its status string, so a ride survives a
 * restart. The device hears each transition as a B2 flow frame, the server through rideApi. A
 * pause or resume the server has not confirmed stays in pendingServerAction, and a finish goes to
 * the finish outbox; RideFinishSyncer sends both later. Every state change calls [rideCoordinator].
 */
/** The state machine's name in the session's steps (SessionCancelTask). */
typealias RideStateMachine = RideSessionManager

class RideSessionManager(
    private val telemetryDao: TelemetryDao,
    val telemetryRepository: TelemetryRepository,
    private val finishOutboxRepository: RideFinishOutboxRepository,
    private val rideApi: RideApi,
    private val bleClient: BleClient,
    private val rideCoordinator: () -> Unit,
    private val flowLogger: RotatingFileLogger,
    private val networkStateProvider: () -> Boolean,
    private val authTokenProvider: ErrorContextProvider,
    /** The device's flow configuration by serial (CalibrationCallback kind 1): the ride's vehicle type and data format. */
    private val flowConfiguration: (Any?) -> Any?,
) {
    @Volatile
    var state: RideState2 = RideState2.IDLE
        private set

    /** The ride being recorded; null when idle and after a finish has been queued. */
    @Volatile
    var session: RideSessionEntity? = null
        private set

    /** True from the start of a finish until it is queued or has failed. */
    @Volatile
    var isStopping: Boolean = false
        private set

    /** The last usable fix of an ACTIVE ride; device frames are stored with its position. */
    @Volatile
    var lastLocation: LocationSample? = null

    /** Reads the newest session row and takes its state. */
    suspend fun restore(): RideState2 {
        val stored = telemetryDao.currentSession()
        val restored = when (stored?.status) {
            STATUS_ACTIVE, STATUS_ACTIVE_RECOVERY -> RideState2.ACTIVE
            STATUS_PAUSED, STATUS_PAUSED_RECOVERY -> RideState2.PAUSED
            STATUS_FINISHING -> RideState2.FINISHING
            STATUS_FINISHED_PENDING_SYNC -> RideState2.FINISHED_PENDING_SYNC
            STATUS_FINISHED -> RideState2.FINISHED
            // A start that never completed is dropped; the server ride, if any, is left to expire.
            STATUS_STARTING -> {
                telemetryDao.deleteSession(stored.businessId)
                RideState2.IDLE
            }
            else -> RideState2.IDLE
        }
        session = stored?.takeIf { restored in RESUMABLE_STATES }
        flowLogger.log("会话恢复 | status=" + stored?.status + " | state=" + restored + " | rideId=" + session?.businessId)
        moveTo(restored)
        return restored
    }

    /**
     * Opens a ride on the server with [device] of the server-side [deviceType] (as the device info
     * lookup gave it), then starts the device's ride flow.
     */
    suspend fun startRide(device: RideDevice, deviceType: String, routeKind: String?, routeId: Long?, vehicleType: Int?) {
        val devices = listOf(RideDeviceRequest(device.name, deviceType, device.name))
        val started = openSession(devices, device.name, routeKind, routeId, vehicleType)
        try {
            sendFlow(CalibrationMode.START, started)
        } catch (e: CancellationException) {
            // A rollback that fails itself does not hide the cancellation (SessionCancelTask).
            SessionCancelTask(this, e).run()
            throw e
        } catch (e: Exception) {
            flowLogger.log("开始骑行 | 设备 START flow 失败，回滚会话 | " + e.message)
            rollbackFailedStart(e)
            throw e
        }
        activate(started)
    }

    /** Opens a GPS-only ride: no device in the request and a blank deviceSn in the session. */
    suspend fun startRideWithoutDevice(routeKind: String?, routeId: Long?) {
        activate(openSession(emptyList(), "", routeKind, routeId, null))
    }

    /** Drops the session a failed or cancelled start left behind and returns to IDLE, whole even when its caller is cancelled. */
    suspend fun rollbackFailedStart(cause: Throwable): Unit = withContext(NonCancellable) {
        val current = session
        session = null
        if (current != null) {
            telemetryDao.deleteSession(current.businessId)
        }
        flowLogger.log("开始骑行 | 回滚 | rideId=" + current?.businessId + " | " + cause.message)
        moveTo(RideState2.IDLE)
    }

    suspend fun pause() {
        if (state == RideState2.PAUSED) return
        val current = requireRiding(RideState2.ACTIVE)
        sendFlowIfConnected(CalibrationMode.PAUSE, current)
        val paused = current.copy(
            status = STATUS_PAUSED,
            pausedAtMs = System.currentTimeMillis(),
            pendingServerAction = ACTION_PAUSE,
        )
        telemetryDao.saveSession(paused)
        session = paused
        moveTo(RideState2.PAUSED)
        confirmWithServer(paused, ACTION_PAUSE)
    }

    suspend fun resume() {
        if (state == RideState2.ACTIVE) return
        val current = requireRiding(RideState2.PAUSED)
        sendFlowIfConnected(CalibrationMode.RESUME, current)
        val pausedFor = current.pausedAtMs?.let { System.currentTimeMillis() - it } ?: 0L
        val resumed = current.copy(
            status = STATUS_ACTIVE,
            pausedDurationMs = current.pausedDurationMs + pausedFor.coerceAtLeast(0L),
            pausedAtMs = null,
            pendingServerAction = ACTION_RESUME,
        )
        telemetryDao.saveSession(resumed)
        session = resumed
        moveTo(RideState2.ACTIVE)
        confirmWithServer(resumed, ACTION_RESUME)
    }

    /**
     * Sends the RESUME flow again to an ACTIVE device ride, e.g. when no frame has come. Its caller
     * (DelayedRideResumeAction) holds the client's operation lock, so the B2 frame goes out directly.
     */
    suspend fun resendResume() {
        val current = session ?: return
        if (state != RideState2.ACTIVE || current.deviceSn.isBlank()) return
        val vehicleType = (flowConfiguration(current.deviceSn) as RideFlowConfiguration).vehicleType
        // A resend that fails (an unanswered or dropped write) leaves the ride as it is; its caller runs unguarded.
        try {
            with(bleClient as BleHeartbeatManager) {
                sendFrame(b2FlowFrame(CalibrationMode.RESUME, current.startDataFormat, current.deviceOrder, DATA_MODE, vehicleType))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            flowLogger.log("设备 flow | RESUME 补发失败 | " + e.message)
            return
        }
        flowLogger.log("设备 flow | " + CalibrationMode.RESUME + " | rideOrder=" + current.deviceOrder + " | vehicleType=" + vehicleType)
    }

    /** Ends the device ride and queues [request] in the finish outbox. */
    suspend fun finish(request: FinishRideRequest) {
        if (state == RideState2.FINISHED_PENDING_SYNC || state == RideState2.FINISHED) return
        val current = session
        check(current != null && state in FINISHABLE_STATES) { "当前没有可结束的骑行" }
        isStopping = true
        try {
            val finishing = current.copy(status = STATUS_FINISHING)
            telemetryDao.saveSession(finishing)
            session = finishing
            moveTo(RideState2.FINISHING)
            // The device is told when it can be; a failed END does not keep the ride open.
            try {
                sendFlowIfConnected(CalibrationMode.END, finishing)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                flowLogger.log("停止骑行 | 设备 END flow 失败，继续结束 | " + e.message)
            }
            finishOutboxRepository.enqueueFinish(
                finishing.copy(status = STATUS_FINISHED_PENDING_SYNC, pausedAtMs = null, pendingServerAction = null),
                request,
            )
            flowLogger.log("停止骑行 | 已写入 finish outbox | rideId=" + current.businessId)
            session = null
            lastLocation = null
            moveTo(RideState2.FINISHED_PENDING_SYNC)
        } finally {
            isStopping = false
        }
    }

    /** After a finish sync: a finish the backend took (its row now finished) leaves the session FINISHED. */
    suspend fun settleFinished() {
        if (state == RideState2.FINISHED_PENDING_SYNC && telemetryDao.currentSession()?.status == STATUS_FINISHED) {
            moveTo(RideState2.FINISHED)
        }
    }

    /** Stores one device frame of the current device ride as a ride point, with its scores. */
    suspend fun recordFrame(frame: RideData, scores: () -> ScoreUpdate?) {
        val current = session ?: return
        if (current.deviceSn.isBlank() || state !in RIDING_STATES) return
        val score = scores()
        val location = lastLocation
        val payload = sensorSampleToJson(
            RideTelemetryPoint(
                frame.timestampSeconds * 1000L, frame.rideOrder,
                frame.ax.toDouble(), frame.ay.toDouble(), frame.az.toDouble(),
                frame.gx.toDouble(), frame.gy.toDouble(), frame.gz.toDouble(),
                location?.let { it.speedMps * 3.6 }, location?.latitude, location?.longitude, location?.altitude,
                null, frame.tof.joinToString(",", "[", "]"), frame.posture, frame.slopeLevel,
                frame.realtimeSlope?.toDouble(), frame.cadence?.toDouble(),
                score?.totalScore, score?.paceScore, score?.postureScore,
            )
        )
        telemetryRepository.enqueueRidePoint(current.businessId, current.deviceSn, payload)
    }

    /**
     * A device connected during a GPS-only ride joins it (DeviceStarter): a session without a
     * device serial takes [device]'s once the device has heard START, as it is new to the ride; one
     * already in it hears RESUME when [resume]. Both are for the session's ride order, with PAUSE
     * after them while the ride is paused. [postureFlag] is the device's heartbeat flag and is logged with it.
     */
    suspend fun attachDevice(device: RideDevice, postureFlag: Int, resume: Boolean) {
        var current = session
        check(current != null && state in RIDING_STATES) { "当前没有进行中的骑行" }
        val joining = current.deviceSn.isBlank()
        if (joining) current = current.copy(deviceSn = device.name)
        flowLogger.log("接入设备 | rideId=" + current.businessId + " | resume=" + resume + " | postureFlag=" + postureFlag)
        sendFlow(if (resume && !joining) CalibrationMode.RESUME else CalibrationMode.START, current)
        // The ride takes the device only once it has heard START.
        if (joining) {
            telemetryDao.saveSession(current)
            session = current
        }
        if (state == RideState2.PAUSED) sendFlow(CalibrationMode.PAUSE, current)
    }

    /**
     * After the link came back (BleReconnectSync): the device hears the device ride's state again,
     * RESUME while ACTIVE and PAUSE while PAUSED, read under [lock] (the controller's sessionMutex)
     * so that a pause or resume under way is sent first and its state is the one heard.
     */
    suspend fun syncAfterReconnect(lock: Mutex) {
        if (session?.deviceSn.isNullOrBlank()) return
        // The vehicle type sent with it comes from the device's first heartbeat after the link is back.
        withTimeoutOrNull(10_000) { bleClient.vehicleTypeFlow.first { it != null } } ?: return
        lock.withLock {
            val current = session ?: return
            when (state) {
                RideState2.ACTIVE -> sendFlow(CalibrationMode.RESUME, current)
                RideState2.PAUSED -> sendFlow(CalibrationMode.PAUSE, current)
                else -> Unit
            }
        }
    }

    /**
     * A device message for the ride (DeviceStateCollector2) with its [score]: ride data is stored
     * as a ride point; other messages carry no telemetry.
     */
    suspend fun handleTelemetry(message: BleMessage, score: ScoreUpdate?) {
        if (message is RideData) recordFrame(message) { score }
    }

    /** Drops the current session, its row included, e.g. after the device was unbound. */
    suspend fun clearSession() {
        val current = session
        session = null
        lastLocation = null
        if (current != null) {
            telemetryDao.deleteSession(current.businessId)
        }
        flowLogger.log("会话清除 | rideId=" + current?.businessId)
        moveTo(RideState2.IDLE)
    }

    /** The newest session row as stored, whatever its status. */
    suspend fun loadSummary(): RideSessionEntity? = telemetryDao.currentSession()

    private suspend fun openSession(
        devices: List<RideDeviceRequest>,
        deviceSn: String,
        routeKind: String?,
        routeId: Long?,
        vehicleType: Int?,
    ): RideSessionEntity {
        if (state in RIDING_STATES) throw RideStateException("已有进行中的骑行")
        if (state == RideState2.FINISHING) throw RideStateException("骑行结束中，请先完成当前骑行")
        moveTo(RideState2.STARTING)
        try {
            val sessionKey = UUID.randomUUID().toString()
            val response = rideApi.start(StartRideRequest(sessionKey, devices, routeKind, routeId, vehicleType))
            val data = response.data
            val rideId = data?.rideId
            if (!response.isSuccess || data == null || rideId == null) {
                throw IllegalStateException("开启骑行失败：code=" + response.code + (response.msg?.let { ", $it" } ?: ""))
            }
            val opened = RideSessionEntity(
                businessId = rideId,
                telemetryId = data.telemetryRideId.orEmpty(),
                deviceOrder = data.deviceRideOrder ?: 0,
                deviceSn = deviceSn,
                status = STATUS_STARTING,
                sessionKey = sessionKey,
                startTime = System.currentTimeMillis(),
                startDataFormat = (flowConfiguration(deviceSn) as RideFlowConfiguration).dataFormat,
            )
            telemetryDao.saveSession(opened)
            session = opened
            flowLogger.log("开始骑行 | 服务端已开单 | rideId=" + rideId + " | deviceSn=" + deviceSn + " | rideOrder=" + opened.deviceOrder)
            return opened
        } catch (e: CancellationException) {
            // A rollback that fails itself does not hide the cancellation (SessionCancelTask).
            SessionCancelTask(this, e).run()
            throw e
        } catch (e: Exception) {
            flowLogger.log(HttpFailureDiagnostics.describe(e, authTokenProvider.currentAccessToken(), "开始骑行 | 开单失败"))
            rollbackFailedStart(e)
            throw e
        }
    }

    private suspend fun activate(started: RideSessionEntity) {
        val active = started.copy(status = STATUS_ACTIVE)
        telemetryDao.saveSession(active)
        session = active
        lastLocation = null
        moveTo(RideState2.ACTIVE)
    }

    private fun requireRiding(expected: RideState2): RideSessionEntity {
        val current = session
        check(current != null && state == expected) { "骑行状态不允许此操作：$state" }
        return current
    }

    private suspend fun sendFlowIfConnected(command: CalibrationMode, target: RideSessionEntity) {
        if (target.deviceSn.isBlank() || bleClient.connectionState.value != ConnectionState.CONNECTED) return
        sendFlow(command, target)
    }

    private suspend fun sendFlow(command: CalibrationMode, target: RideSessionEntity) {
        // Only 0 and 1 are vehicle types the device takes; anything else is sent as 0.
        val vehicleType = (flowConfiguration(target.deviceSn) as RideFlowConfiguration).vehicleType
        bleClient.sendB2Flow(command, target.startDataFormat, target.deviceOrder, DATA_MODE, vehicleType)
        flowLogger.log("设备 flow | " + command + " | rideOrder=" + target.deviceOrder + " | vehicleType=" + vehicleType)
    }

    /**
     * Tries the server once when online. Whatever the outcome, an unconfirmed action stays in
     * pendingServerAction for RideFinishSyncer.
     */
    private suspend fun confirmWithServer(target: RideSessionEntity, action: String) {
        if (!networkStateProvider()) return
        try {
            val response = if (action == ACTION_PAUSE) rideApi.pause(target.businessId) else rideApi.resume(target.businessId)
            if (!response.isSuccess) {
                flowLogger.log("骑行状态同步 | 服务端未确认 | action=" + action + " | code=" + response.code)
                return
            }
            // Cleared only when no newer action was recorded while the call was running.
            val stored = telemetryDao.session(target.businessId)
            if (stored?.pendingServerAction == action) {
                val confirmed = stored.copy(pendingServerAction = null)
                telemetryDao.saveSession(confirmed)
                if (session?.businessId == confirmed.businessId) session = confirmed
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            flowLogger.log(HttpFailureDiagnostics.describe(e, authTokenProvider.currentAccessToken(), "骑行状态同步 | action=$action"))
        }
    }

    private fun moveTo(next: RideState2) {
        state = next
        rideCoordinator()
    }

    private companion object {
        const val STATUS_STARTING = "starting"
        const val STATUS_ACTIVE = "active"
        const val STATUS_PAUSED = "paused"
        const val STATUS_ACTIVE_RECOVERY = "active_recovery_pending"
        const val STATUS_PAUSED_RECOVERY = "paused_recovery_pending"
        const val STATUS_FINISHING = "finishing"
        const val STATUS_FINISHED_PENDING_SYNC = "finished_pending_sync"
        const val STATUS_FINISHED = "finished"
        const val ACTION_PAUSE = "pause"
        const val ACTION_RESUME = "resume"
        /** 0 = raw data with the action code: frames carry the sensor readings stored per point. */
        const val DATA_MODE = 0
        val RIDING_STATES = setOf(RideState2.ACTIVE, RideState2.PAUSED)
        val FINISHABLE_STATES = setOf(RideState2.ACTIVE, RideState2.PAUSED, RideState2.FINISHING)
        val RESUMABLE_STATES = FINISHABLE_STATES
    }
}
