package app.ride6

import app.ride2.DeviceState

internal suspend fun RideViewModel.startRouteGuidance() {
    // Set before reconnecting and rolled back on failure.
    activeRideSession.setAutoPaused(enabled = true)
    val result = activeRideSession.reconnectDevice()
    result.onSuccess {
        onDeviceStateChanged(error = null)
        if (activeRideSession.rideStateView.state.value == DeviceState.PAUSED) markCalibrationDone()
    }.onFailure { throwable ->
        activeRideSession.setAutoPaused(enabled = false)
        previousRideState = null
        onDeviceStateChanged(error = throwable.message ?: "暂停骑行失败")
    }
}
