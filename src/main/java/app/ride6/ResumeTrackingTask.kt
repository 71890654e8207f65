/*
 * Resumes the active ride session, then updates device state with no error on success, or the
 * failure's message.
 */
package app.ride6

internal suspend fun resumeTrackingTask(controller: RideViewModel) {
    controller.activeRideSession.resumeRide()
        .onSuccess { controller.applyDeviceState(null) }
        .onFailure {
            controller.rideLog.log("继续骑行失败 | ${it.message}")
            controller.applyDeviceState(it.message ?: "继续骑行失败")
        }
}
