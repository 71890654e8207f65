/*
 * Attaches the stored bike to the ride state machine, but only after it confirms four things: the
 * BLE link is connected, a device is saved, the controller is ready, and posture calibration is
 * ready.
 */
package app.ride2

import app.ride3.ConnectionState
import posture.calibration.PostureCalibrationException
import kotlinx.coroutines.sync.withLock

internal class DeviceStarter(
    private val controller: RideSessionController,
    private val reconnect: Boolean,
    private val mode: Int,
) {
    suspend fun run() {
        check(controller.bleClient.connectionState.value == ConnectionState.CONNECTED) { "未连接骑行设备" }
        val bike = requireNotNull(controller.deviceStore.loadDevice()) { "未找到已连接的骑行设备" }
        controller.rejectIfNotReady("接入骑行设备")
        if (!controller.isPostureCalibrationReady(bike.address, reconnect)) {
            throw PostureCalibrationException()
        }
        // Only the preparation runs under rideMutex, so the lock is released again before
        // attachDevice runs.
        controller.rideMutex.withLock {
            controller.prepareForAttach()
        }
        controller.rideStateMachine.attachDevice(bike, mode, reconnect)
        controller.updateForegroundServices()
    }
}
