/*
 * Connects the BLE device and refreshes route state only if connecting fails.
 */
package app.ride6

internal suspend fun RideViewModel.startRideConnection() {
    activeRideSession.connectBleDevice().onFailure {
        refreshRouteState()
    }
}
