package app.ride2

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
            owner.bleClient.reconnectIfNeeded()
        }
    }
}
