/*
 * Asks the BLE client to query the device state and returns the outcome as a Result, so nothing is
 * thrown.
 */
package app.ride2

import app.ride3.BleHeartbeatManager

internal class ReconnectStopJob(
    private val controller: TelemetrySyncManager
) {
    suspend fun run(): Result<Unit> {
        return runCatching {
            (controller.bleClient as BleHeartbeatManager).queryDeviceState()
        }
    }
}
