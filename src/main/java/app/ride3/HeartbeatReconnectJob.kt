/*
 * Makes up to three reconnection attempts for a device, each bounded by a 60-second connect
 * timeout and followed by a 3-second pause. Each pass stops early if the manager is disarmed, the
 * user disconnected, or waiting for Bluetooth fails. If every attempt fails and the link is still
 * down, it marks the manager as stopping, reports the failure and sets the state to DISCONNECTED.
 */
package app.ride3

import android.util.Log
import bluetooth2.RideBleManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first

class HeartbeatReconnectJob(
    private val manager: BleHeartbeatManager,
    private val device: RideDevice,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        try {
            var attempt = 0
            val service = manager.service as RideBleManager
            while (attempt < 3) {
                if (!manager.armed || manager.userDisconnected) return
                manager.connectionState.value = ConnectionState.RECONNECTING
                if (!manager.waitForBluetooth()) return
                attempt += 1
                manager.messageChannel.emit(ReconnectAttempt(attempt))
                manager.eventLog.log(
                    "系统连接层",
                    ConnectionAction.RECONNECT,
                    LogStatus.STARTED,
                    "第 $attempt/3 次尝试",
                )
                Log.d("RideBleHeartbeat", "reconnect attempt $attempt/3")
                val success = manager.connectWithTimeout(60000L, device)
                // Checking the state as well catches a connection that completed even though
                // connectWithTimeout returned false.
                if (success || manager.connectionState.value == ConnectionState.CONNECTED) return
                runCatching { service.disconnectDevice() }
                // An attempt made while Bluetooth is off does not count
                if (!service.bluetoothEnabledFlow.value) {
                    // Undoing the increment lets the loop run again, and the next pass goes back
                    // through waitForBluetooth.
                    attempt -= 1
                    continue
                }
                // There is no pause after the third failure, so the final checks run straight
                // away.
                if (attempt < 3) delay(3000L)
            }

            if (!manager.armed || manager.userDisconnected) return
            if (manager.connectionState.value == ConnectionState.CONNECTED) return
            // first() takes the service's current connection state once instead of collecting the
            // flow.
            if (service.connectionStateFlow.first() != ConnectionState.CONNECTED) {
                manager.stopping = true
                manager.eventLog.log(
                    "系统连接层",
                    ConnectionAction.RECONNECT,
                    LogStatus.FAILED,
                    "3 次尝试均未连接成功",
                )
                Log.w("RideBleHeartbeat", "reconnect failed after 3 attempts")
                manager.messageChannel.emit(ReconnectFailed())
                manager.connectionState.value = ConnectionState.DISCONNECTED
            }
        } finally {
            // Clearing the flag here covers early returns and exceptions as well as the normal
            // end.
            manager.autoReconnecting = false
        }
    }
}
