/*
 * Handles the final failure of one connect request. It logs the status every time, but acts only
 * if no newer attempt has started since. In that case it clears the pending flag, stops the
 * timeout, drops the per-connection state and reports DISCONNECTED.
 */
package bluetooth2

import android.bluetooth.BluetoothDevice
import android.util.Log
import app.ride3.ConnectionState
import app.ride3.RideDevice
import no.nordicsemi.android.ble.callback.FailCallback

internal class ConnectFailureCallback(
    private val address: RideDevice,
    private val manager: RideBleManager,
    private val connectionId: Long,
) : FailCallback {
    override fun onRequestFailed(device: BluetoothDevice, status: Int) {
        Log.e("NordicRideBle", "BLE connection failed address=${address.address} status=$status")
        // connectToAddress and disconnectDevice both bump the attempt id, so a late failure from
        // an earlier attempt leaves the newer connection alone.
        if (manager.connectionAttempt.get() != connectionId) return
        manager.connectRequested = false
        manager.cancelConnectTimeout()
        manager.resetConnectionState()
        manager.mutableConnectionState.value = ConnectionState.DISCONNECTED
    }
}
