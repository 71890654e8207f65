package app.ride6

import kotlinx.coroutines.flow.update

internal suspend fun connectDeviceTask(controller: RideViewModel) {
    controller.activeRideSession.connectWithFallback().onFailure { error ->
        controller.pendingRecording = false
        controller.pendingCalibration = false
        controller.uiState.update {
            it.copy(
                error = error.message ?: "连接骑行设备失败",
            )
        }
    }.onSuccess {
        // The link is up; the vehicle type and the calibration come with the device's first
        // heartbeat, waited for as StartRideFlow waits before its check.
        controller.activeRideSession.isDeviceReadyAfterDelay(10000L)
        // A true result stops here, before calibration and recording.
        if (controller.checkVehicleSetup("接入骑行设备")) return
        controller.ensureSensorsCalibratedAndStartRecording()
    }
}
