/*
 * Reconnects the BLE device and, only on failure, hands off to the view model's refresh-failure
 * handling.
 */
package app.ride5

class CheckConnectionCoroutine internal constructor(
    private val owner: RideDashboardViewModel
) {
    suspend fun run() {
        val result = owner.sessionController.connectBleDevice()
        if (result.isFailure) {
            owner.handleRefreshFailure()
        }
    }
}
