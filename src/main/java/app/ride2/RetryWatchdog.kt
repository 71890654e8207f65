package app.ride2

import app.ride3.BleHeartbeatManager
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * After a failed reconnect, asks the BLE client to reconnect again every [RideSessionManager2.timeoutMs]
 * until the collector cancels it on CONNECTED.
 */
internal class RetryWatchdog(private val owner: RideSessionManager2) {
    suspend fun run() {
        while (currentCoroutineContext().isActive) {
            delay(owner.timeoutMs)
            // The failed attempts left the client stopping; this round may try again, as a return
            // to the foreground does (ForegroundReconnectAction).
            (owner.bleClient as BleHeartbeatManager).stopping = false
            owner.bleClient.reconnectIfNeeded()
        }
    }
}
