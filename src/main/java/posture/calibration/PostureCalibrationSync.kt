/*
 * Coordinates posture calibration across the BLE heartbeat manager, device storage, the server API
 * and the optional recovery store and calibration controller. startCalibrationRecovery sends the
 * calibrate command and arms a shared flag. The init collector turns posture flags into progress
 * or completed states. Only when the flag is armed does it disarm it and upload the completed
 * status; a successful upload marks the repository completed, syncs the bike type, sets data
 * format 1, clears recovery and emits success. A device posture request while armed disarms and
 * reports a timeout instead, and a successful stop also disarms.
 */
package posture.calibration

import app.api.CalibrationApi
import app.ride2.CalibrationAction
import app.ride2.CalibrationController
import com.valvivio.novuto.core.data.calibration.CalibrationRecoveryStore
import com.valvivio.novuto.core.data.calibration.CalibrationRecoveryType
import com.valvivio.novuto.core.data.calibration.PostureCalibrationRepository
import com.valvivio.novuto.core.network.dto.DeviceInfoUpdateRequest
import app.ride3.BleHeartbeatManager
import app.ride3.CalibrationMode
import app.ride3.CalibrationStopCommand
import app.ride3.ConnectionState
import app.ride3.DeviceStorage
import app.ride3.RideFlowConfiguration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import bike.BikeType
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.mapNotNull
import app.ride3.DeviceMessage
import protocol.PostureKind
import scooter.link.PostureMessage
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

/** 姿势校准协调层。 */
class PostureCalibrationSync(
    val bleClient: BleHeartbeatManager,
    private val deviceStore: DeviceStorage,
    val repository: PostureCalibrationRepository,
    private val deviceApi: CalibrationApi,
    private val recoveryStore: CalibrationRecoveryStore? = null,
    private val postureReporter: CalibrationController? = null,
) {
    /**
     * The SupervisorJob keeps a failure in one launched collector from cancelling the other; all
     * work here runs on the IO dispatcher.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * With no replay, an emission while nobody collects is lost, and the one-slot buffer lets emit
     * return without waiting on a slow collector; the other flows here behave the same.
     */
    private val successFlow = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val success: SharedFlow<Unit> = successFlow.asSharedFlow()

    private val stateFlow = MutableSharedFlow<PostureCalibrationState>(extraBufferCapacity = 1)
    val state: SharedFlow<PostureCalibrationState> = stateFlow.asSharedFlow()

    private val errorFlow = MutableSharedFlow<String>(extraBufferCapacity = 1)
    val error: SharedFlow<String> = errorFlow.asSharedFlow()

    val connectionState: StateFlow<ConnectionState?> = bleClient.connectionState

    /**
     * The device asks for a posture calibration (0xA8, posture). The view model collects it under
     * each of its three request names, which all are this one flow; a running calibration absorbs
     * the request.
     */
    private val postureRequestFlow = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val headPostureRequested: SharedFlow<Unit> = postureRequestFlow.asSharedFlow()
    val leftPostureRequested: SharedFlow<Unit> = headPostureRequested
    val jointPostureRequested: SharedFlow<Unit> = headPostureRequested

    /** Why a posture calibration could not start; null never comes. */
    private val errorStateFlow = MutableSharedFlow<String?>(extraBufferCapacity = 1)
    val errorState: SharedFlow<String?> = errorStateFlow.asSharedFlow()

    /** The device dropped a posture calibration started here (0xA8 while armed): it timed out. */
    private val timeoutStateFlow = MutableSharedFlow<Unit?>(extraBufferCapacity = 1)
    val timeoutState: SharedFlow<Unit?> = timeoutStateFlow.asSharedFlow()

    /** The device's vehicle type from its heartbeat, as the bike whose voice prompt plays. */
    val jointFlow: Flow<BikeType> = bleClient.vehicleTypeFlow.mapNotNull { type -> type?.let { BikeType.entries.getOrNull(it) } }

    /**
     * The armed flag shared by the posture-flag collector, handleMessage, start and stop; every
     * read and write of it happens inside synchronized on this object.
     */
    private val syncGuard = ReconnectFlag()

    init {
        scope.launch {
            bleClient.postureFlag.collect { postureFlag ->
                when (postureFlag) {
                    // Flag 1 and any value other than 2 only report progress, carrying the raw
                    // flag.
                    1 -> stateFlow.emit(CalibrationProgress(currentState = postureFlag))
                    // Flag 2 means done. Checking and clearing under the lock makes only the first
                    // 2 after an arming report, so repeated 2s neither re-emit completed nor
                    // re-upload.
                    2 -> {
                        val shouldReport = synchronized(syncGuard) {
                            if (syncGuard.active) {
                                syncGuard.active = false
                                true
                            } else {
                                false
                            }
                        }
                        if (shouldReport) {
                            stateFlow.emit(CalibrationCompleted(currentState = postureFlag))
                            // A blank or missing serial number (the device name, which the server and
                            // the ride start key on) skips the upload, but the completed state has
                            // already been emitted.
                            val deviceId = deviceStore.loadDevice()?.name?.takeIf { it.isNotBlank() }
                            if (deviceId != null) reportCalibrationStatus(deviceId)
                        }
                    }
                    else -> stateFlow.emit(CalibrationProgress(currentState = postureFlag))
                }
            }
        }
        // Launched as a separate child of the same supervised scope, so it runs alongside the
        // posture-flag collector.
        scope.launch { StateCollector(this@PostureCalibrationSync).run(this) }
    }

    /**
     * A device message while the app runs. The device asking for a posture calibration (0xA8,
     * posture; its flag is back to 0) ends one started here that was still armed as timed out, and
     * requests a new one.
     */
    suspend fun handleMessage(message: Any) {
        // Anything that is not a DeviceMessage wrapping a PostureMessage of kind POSTURE is
        // ignored.
        val deviceMessage = (message as? DeviceMessage)?.message
        if (deviceMessage is PostureMessage && deviceMessage.kind == PostureKind.POSTURE) {
            // Reading and disarming in one locked step means a later flag 2 from the abandoned run
            // is no longer reported as completed.
            val wasArmed = synchronized(syncGuard) { syncGuard.active.also { syncGuard.active = false } }
            if (wasArmed) timeoutStateFlow.emit(Unit)
            // The request is emitted whether or not a calibration was armed.
            postureRequestFlow.emit(Unit)
        }
    }

    /** 开始姿势校准：同步车型、查询设备状态并下发校准指令，成功后记录恢复信息 */
    suspend fun startCalibrationRecovery(): Result<Unit> = runCatching {
        // Every failure below becomes a failed Result and its message is also pushed to
        // errorState.
        if (bleClient.connectionState.value != ConnectionState.CONNECTED) {
            error("蓝牙已断开")
        }
        val device = deviceStore.loadDevice() ?: error("未找到已连接的骑行设备")
        val address = device.address.takeIf { it.isNotBlank() } ?: error("未找到已连接的骑行设备")
        // Runs before loading the flow config, so a vehicle type just fetched from the server goes
        // into the command.
        syncBikeType(device.name)
        val config =
            deviceStore.loadFlowConfig(device.name) ?: RideFlowConfiguration.defaultConfiguration
        bleClient.queryDeviceState()
        if (postureReporter != null) {
            postureReporter.startCalibration(CalibrationAction.POSTURE)
        } else {
            bleClient.sendB2Flow(
                CalibrationMode.CALIBRATE,
                config.dataFormat,
                0,
                0,
                config.vehicleType,
            )
        }
        // The flag is armed only after the command was sent; if any earlier step throws, the flag
        // is untouched and no recovery record is written.
        synchronized(syncGuard) { syncGuard.active = true }
        recoveryStore?.markStarted(CalibrationRecoveryType.POSTURE, deviceSn = device.name, deviceAddress = address)
        Unit
    }.onFailure { error ->
        // The posture screen shows it (CalibrationViewModel's errorState collector).
        errorStateFlow.emit(error.message)
    }

    /** 手动结束姿势校准 */
    suspend fun stopCalibrationRecovery(): Result<Unit> {
        val result = runCatching {
            // Only checks that a device with a non-blank address is stored; the address itself is
            // not used.
            deviceStore.loadDevice()?.address?.takeIf { it.isNotBlank() }
                ?: error("未找到已连接的骑行设备")
            if (postureReporter != null) {
                postureReporter.stopPosture()
            } else {
                CalibrationStopCommand(bleClient, 1)()
            }
        }
        // Disarming and clearing the recovery record happen only on success, so after a failed
        // stop a later flag 2 is still reported.
        synchronized(syncGuard) {
            if (result.isSuccess) syncGuard.active = false
        }
        if (result.isSuccess) recoveryStore?.clear()
        return result
    }

    /**
     * Fetches the bike type only for devices without a stored flow config. For example, with no
     * config and a server bike type of 1, it saves a config with vehicle type 1 and the default
     * data format.
     */
    suspend fun syncBikeType(deviceId: String) {
        // 本地已有流程配置时不再向服务端查询车型
        if (deviceStore.loadFlowConfig(deviceId) != null) return
        val bikeType = runCatching {
            // An exception from the call, or null data or bike type, ends the method with nothing
            // saved.
            deviceApi.getDeviceInfo(deviceId).data?.bikeType
        }.getOrNull() ?: return
        // Only 0 and 1 are stored; a bike type of 2 leaves the store untouched.
        if (deviceId.isBlank() || bikeType !in 0..1) return
        val existing = deviceStore.loadFlowConfig(deviceId)
        if (existing?.vehicleType == bikeType) return
        // Keeps an existing data format, falling back to the default configuration's.
        val dataFormat = existing?.dataFormat ?: RideFlowConfiguration.defaultConfiguration.dataFormat
        deviceStore.saveFlowConfig(deviceId, RideFlowConfiguration(bikeType, dataFormat))
    }

    suspend fun isCalibrationCompleted(): Boolean {
        // Here the name is trimmed, while the upload and the ride config use it untrimmed; a
        // missing or blank name gives false even if the live flag is 2.
        val deviceId = deviceStore.loadDevice()?.name?.trim()?.takeIf { it.isNotEmpty() } ?: return false
        // The live posture flag of 2 counts as completed even before the repository records it.
        return repository.isCompleted(deviceId) || bleClient.postureFlag.value == 2
    }

    /**
     * Applies the same local steps as a successful upload, with no server call.
     */
    suspend fun completeCalibration(deviceId: String) {
        repository.setCompleted(deviceId, true)
        syncBikeType(deviceId)
        updateDeviceState(dataFormat = 1, deviceId = deviceId)
    }

    private suspend fun reportCalibrationStatus(deviceId: String) {
        // runCatching also covers the local steps after the upload, so their exceptions also
        // produce the fixed error message.
        runCatching { uploadCalibrationStatus(deviceId) }
            .onSuccess {
                recoveryStore?.clear()
                successFlow.emit(Unit)
            }
            .onFailure {
                errorFlow.emit("姿势校准状态上报失败，请重试")
            }
    }

    private suspend fun uploadCalibrationStatus(deviceId: String) {
        val response = deviceApi.updateDeviceInfo(
            sn = deviceId,
            request = DeviceInfoUpdateRequest(2),
        )
        // A non-success response throws with its code and any message, such as "code=401" when msg
        // is null, and skips the local completion steps.
        if (!response.isSuccess) {
            error("Posture calibration status upload failed: code=${response.code}${response.msg?.let { ", $it" }.orEmpty()}")
        }
        // Local completion is recorded only after the server accepted the status.
        repository.setCompleted(deviceId, true)
        syncBikeType(deviceId)
        updateDeviceState(dataFormat = 1, deviceId = deviceId)
    }

    private fun updateDeviceState(dataFormat: Int, deviceId: String) {
        // Only the data format changes; the vehicle type comes from the stored config, or from the
        // default when none exists.
        val current = deviceStore.loadFlowConfig(deviceId) ?: RideFlowConfiguration.defaultConfiguration
        deviceStore.saveFlowConfig(
            deviceId,
            RideFlowConfiguration(
                current.vehicleType,
                dataFormat,
            ),
        )
    }

    /**
     * Mirrors completeCalibration: it clears the completed mark and sets the data format back to
     * 0.
     */
    suspend fun resetCalibration(deviceId: String) {
        repository.setCompleted(deviceId, false)
        syncBikeType(deviceId)
        updateDeviceState(dataFormat = 0, deviceId = deviceId)
    }
}
