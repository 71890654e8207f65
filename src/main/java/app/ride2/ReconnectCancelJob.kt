/*
 * Asks the BLE client to disconnect the device with the ride-reconnect-cancel trigger, and
 * swallows any exception so the launching coroutine does not fail.
 */
package app.ride2

import app.ride3.BleHeartbeatManager
import app.ride3.ConnectionTrigger

internal class ReconnectCancelJob(
    private val controller: BleReconnectController
) {
    suspend fun run() {
        runCatching {
            (controller.bleClient as BleHeartbeatManager).disconnectDevice(ConnectionTrigger.RIDE_RECONNECT_CANCEL)
        }
    }
}
