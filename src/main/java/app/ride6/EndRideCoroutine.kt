/*
 * Connects the session's BLE device, then tries to auto-resume on success or refreshes the route
 * state on failure.
 */
package app.ride6

class EndRideCoroutine(private val owner: RideViewModel) {
    suspend fun run() {
        val result = owner.activeRideSession.connectBleDevice()
        if (result.isSuccess) {
            owner.tryAutoResume()
        }
        result.onFailure { owner.refreshRouteState() }
    }
}
