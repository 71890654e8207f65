package bluetooth2

import I4.a_2
import android.bluetooth.BluetoothDevice
import android.util.Log
import app.ride3.ConnectionState
import app.ride3.RideDevice

internal class ConnectFailureCallback(
    private val address: RideDevice,
    private val manager: RideBleManager,
    private val connectionId: Long,
) : a_2 {
    override fun a(device: BluetoothDevice, status: Int) {
        Log.e("NordicRideBle", "BLE connection failed address=${address.address} status=$status")
        // Logged first so stale failures still show up; a failure from an older attempt must not
        // tear down a newer connection.
        if (manager.connectionAttempt.get() != connectionId) return
        manager.connectRequested = false
        manager.cancelConnectTimeout()
        manager.resetConnectionState()
        manager.mutableConnectionState.value = ConnectionState.DISCONNECTED
    }
}
