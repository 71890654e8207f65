/*
 * Syncs the device's ride state after a Bluetooth reconnect. It skips the sync when not connected
 * or while a transfer is running, and it logs other failures instead of throwing them.
 */
package app.ride2

import app.ride3.BleHeartbeatManager
import app.ride3.ConnectionState
import java.util.concurrent.CancellationException

class BleReconnectSync(private val manager: RideSessionController) {
    suspend fun run() {
        val ble = manager.bleClient as BleHeartbeatManager
        if (ble.connectionStateFlow.value != ConnectionState.CONNECTED || ble.transferActiveFlow.value) {
            return
        }
        try {
            manager.rideStateMachine.syncAfterReconnect(manager.sessionMutex)
        } catch (ce: CancellationException) {
            // Rethrown so that coroutine cancellation still propagates.
            throw ce
        } catch (e: Exception) {
            manager.flowLogger.log("蓝牙重连 | 同步设备骑行状态失败，将在后续重试 | ${e.message}")
        }
    }
}
