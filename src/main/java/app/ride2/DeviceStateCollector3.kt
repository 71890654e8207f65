/*
 * Collects the BLE client's connection state flow into a RideDispatcher built with this controller
 * and the argument 1, and suspends for as long as that collection runs.
 */
package app.ride2

import app.ride3.BleHeartbeatManager
import app.ride.ui.RideDispatcher

internal class DeviceStateCollector3(
    private val controller: TelemetrySyncManager
) {
    suspend fun run() {
        (controller.bleClient as BleHeartbeatManager).connectionStateFlow.collect(
            RideDispatcher(controller, 1)
        )
    }
}
