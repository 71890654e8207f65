/*
 * Passes a BleReconnectSync for this controller to the Bluetooth client's observe; bleClient must
 * really be a BleHeartbeatManager, or the cast throws.
 */
package app.ride2

import app.ride3.BleHeartbeatManager

/** 把 [BleReconnectSync] 交给蓝牙客户端执行。 */
internal class ConnectionCollector(private val owner: RideSessionController) {
    suspend fun run() {
        (owner.bleClient as BleHeartbeatManager).observe(BleReconnectSync(owner))
    }
}
