/*
 * Pauses the active ride session, then updates device state with no error on success, or the
 * failure's message.
 */
package app.ride6

internal suspend fun pauseTrackingTask(controller: RideViewModel) {
    controller.activeRideSession.pauseRide()
        .onSuccess { controller.applyDeviceState(null) }
        .onFailure {
            controller.rideLog.log("暂停骑行失败 | ${it.message}")
            controller.applyDeviceState(it.message ?: "暂停骑行失败")
        }
}
