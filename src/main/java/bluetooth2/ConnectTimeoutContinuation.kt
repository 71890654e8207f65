/*
 * This is the body of the coroutine that connectToAddress launches for each attempt. It waits 12
 * seconds, then gives up if that same attempt is still requested and CONNECTING: it resets state,
 * publishes DISCONNECTED and enqueues a disconnect.
 */
package bluetooth2

import android.util.Log
import app.ride3.ConnectionState
import kotlinx.coroutines.delay

private const val BLE_CONNECT_TIMEOUT_MS = 12_000L

internal class ConnectTimeoutContinuation(
    private val manager: RideBleManager,
    private val connectionId: Long,
) {
    suspend fun run() {
        // cancelConnectTimeout cancels this delay, so the check below never runs once the attempt
        // has ended.
        delay(BLE_CONNECT_TIMEOUT_MS)
        if (
            manager.connectRequested &&
            manager.connectionAttempt.get() == connectionId &&
            manager.mutableConnectionState.value == ConnectionState.CONNECTING
        ) {
            Log.w("NordicRideBle", "BLE GATT connect timed out after ${BLE_CONNECT_TIMEOUT_MS}ms; disconnecting")
            manager.connectRequested = false
            manager.resetConnectionState()
            manager.mutableConnectionState.value = ConnectionState.DISCONNECTED
            manager.disconnect().enqueue()
        }
    }
}
