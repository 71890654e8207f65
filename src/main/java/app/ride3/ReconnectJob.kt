/*
 * Connects to the device and waits for the CONNECTED state, then completes the session with true.
 * Any other exception is logged and completes it with false.
 */
package app.ride3

import android.util.Log
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.first
import java.util.concurrent.CancellationException

internal suspend fun BleHeartbeatManager.reconnectJob(device: RideDevice, session: CompletableDeferred<Boolean>) {
    try {
        service.connect(device)
        service.connectionStateFlow.first { it == ConnectionState.CONNECTED }
        session.complete(true)
    } catch (e: CancellationException) {
        // Watcher or outer timeout cancelled the reconnect attempt — expected.
    } catch (e: Exception) {
        Log.w("RideBleHeartbeat", "reconnect connect failed address=${device.address}", e)
        // If the watcher has already completed the session, this complete call has no effect.
        session.complete(false)
    }
}
