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
        // A true result stops here, before calibration and recording.
        if (controller.checkVehicleSetup("接入骑行设备")) return
        controller.ensureSensorsCalibratedAndStartRecording()
    }
}
