package app.ride6

import app.ride2.DeviceState

/**
 * Sets the auto-paused flag and pauses the ride. Calibration is marked done only if the session
 * actually reached PAUSED.
 */
internal suspend fun RideViewModel.startRouteGuidance() {
    activeRideSession.setAutoPaused(paused = true)
    val result = activeRideSession.pauseRide()
    result.onSuccess {
        onDeviceStateChanged(error = null)
        if (activeRideSession.rideActivityFlow.value == DeviceState.PAUSED) markCalibrationDone()
    }.onFailure { throwable ->
        activeRideSession.setAutoPaused(paused = false)
        previousRideState = null
        onDeviceStateChanged(error = throwable.message ?: "暂停骑行失败")
    }
}
