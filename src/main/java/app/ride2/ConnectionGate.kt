/*
 * Runs an order query over BLE only while the heartbeat manager reports CONNECTED and the owner's
 * telemetryLogger check returns false; otherwise it cancels the given Deferred and returns.
 */
package app.ride2

import app.ride3.BleHeartbeatManager
import app.ride3.ConnectionState
import app.ride3.queryOrdersCoroutine
import kotlinx.coroutines.Deferred

class ConnectionGate(val owner: PendingOrdersSync, val callback: Deferred<*>) {
    suspend operator fun invoke() {
        // The cast throws if the owner's bleClient is not a BleHeartbeatManager.
        val ble = owner.bleClient as BleHeartbeatManager
        if (ble.connectionStateFlow.value != ConnectionState.CONNECTED) {
            callback.cancel()
            return
        }
        if (owner.telemetryLogger()) {
            callback.cancel()
            return
        }
        ble.runGattOperation(null) { queryOrdersCoroutine(ble) }
    }
}
