/*
 * Starts a ride as either a GPS-only ride or a device ride, chosen from the ride state, the
 * connection and the caller's flags. It refuses during a Flash transfer, ignores a duplicate start
 * while ACTIVE and throws while FINISHING. A device ride saves the API's instance id, checks
 * readiness and posture calibration, and applies the vehicle type under rideMutex before starting.
 */
package app.ride2

import app.ride3.BleHeartbeatManager
import app.ride3.ConnectionState
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.sync.withLock
import posture.calibration.PostureCalibrationException

class StartRideFlow(
    private val manager: RideSessionController,
    private val skipGps: Boolean,
    private val startSource: String?,
    private val bikeId: Long?,
    private val finishedFlag: Ref.BooleanRef,
    private val requireCalibration: Boolean,
    private val returnSuccess: Ref.BooleanRef,
) {
    suspend fun run() {
        // check throws IllegalStateException here, before any session is restored.
        check(!(manager.bleClient as BleHeartbeatManager).transferActiveFlow.value) { "Device Flash transfer is active" }
        with(manager) {
            ensureSessionRestored()
            val rideState = rideStateMachine.state
            if (rideState == DeviceState.ACTIVE) {
                flowLogger.log("开始骑行 | 已有活跃会话，忽略重复 START flow（重连后会自动恢复）")
                return
            }
            if (rideState == DeviceState.FINISHING) {
                flowLogger.log("开始骑行 | 拒绝：骑行结束中，请先完成当前骑行")
                throw RideStateException("骑行结束中，请先完成当前骑行")
            }


            // Only IDLE, FINISHED_PENDING_SYNC and FINISHED count. In any other state,
            // noDeviceRide is left as it is, and a missing connection does not fall back to GPS.
            val managerContext = rideState == DeviceState.IDLE ||
                rideState == DeviceState.FINISHED_PENDING_SYNC ||
                rideState == DeviceState.FINISHED


            if (managerContext) {
                noDeviceRide = false
            }

            val connected = (bleClient as BleHeartbeatManager).connectionStateFlow.value == ConnectionState.CONNECTED

            // Ride with GPS only when the user asked for it or no device is connected
            if (skipGps || (managerContext && !connected)) {
                // This is true only when the user chose GPS, and false when the fallback came from
                // having no connection. Either way, the auto-ride gate is closed and finishedFlag
                // is set, while returnSuccess stays false.
                noDeviceRide = skipGps
                flowLogger.log(
                    if (skipGps) "开始骑行 | 用户选择无设备 GPS 骑行" else "开始骑行 | 未连接设备，走无设备 GPS 骑行",
                )
                synchronized(autoRideGate) { autoRideGate.value = false }
                rideStateMachine.startRideWithoutDevice(startSource, bikeId)
                finishedFlag.element = true
                return
            }


            val device = deviceStore.loadDevice() ?: throw IllegalArgumentException("未找到已连接的骑行设备")
            val response = deviceApi.getDeviceInfo(device.name).data

            val deviceName = device.name
            isDeviceReadyAfterDelay(10000L)
            rejectIfNotReady("开始骑行")

            // The second argument is !requireCalibration. A false result logs the posture flag and
            // throws PostureCalibrationException.
            val defaultDevice = isPostureCalibrationReady(deviceName, !requireCalibration)
            if (!defaultDevice) {
                flowLogger.log("开始骑行 | 拒绝：未跳过且未完成姿态校准 | postureFlag=${(bleClient as BleHeartbeatManager).postureFlagFlow.value}")
                throw PostureCalibrationException()
            }


            // The instance id must parse as a Long: "42" gives 42, while "abc" or null throws. The
            // deviceType must not be blank.
            val instanceId = response?.instanceId?.let { it.toLongOrNull() }
                ?: throw IllegalArgumentException("Connected device instance ID is unavailable")
            val deviceType = response?.deviceType?.takeIf { it.isNotBlank() }
                ?: throw IllegalArgumentException("Connected device type is unavailable")

            val updatedDevice = device.copy(
                instanceId = instanceId,
            )
            deviceStore.saveDevice(updatedDevice)
            // vehicleType is read after applyVehicleType runs under rideMutex, and is then logged
            // and passed to startRide.
            rideMutex.withLock {
                applyVehicleType()
            }
            flowLogger.log("开始骑行 | 设备解析完成 | deviceSn=${updatedDevice.name} | instanceId=$instanceId | deviceType=$deviceType | bikeType=$vehicleType")


            rideStateMachine.startRide(updatedDevice, deviceType, startSource, bikeId, vehicleType)
            // Only a device ride sets returnSuccess. Both paths that start a ride set
            // finishedFlag.
            returnSuccess.element = true
            finishedFlag.element = true
        }
    }
}
