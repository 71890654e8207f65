/*
 * Suspends until the client's connection state flow emits DISCONNECTED and returns that state; it
 * sets no timeout of its own.
 */
package app.calibration

import app.ride3.ConnectionState
import com.valvivio.novuto.ble.ScanBleActivity
import kotlinx.coroutines.flow.first

internal class ConnectStateAwaiter(private val activity: ScanBleActivity) {
    suspend operator fun invoke(): ConnectionState =
        activity.client.connectionStateFlow.first { it == ConnectionState.DISCONNECTED }
}
