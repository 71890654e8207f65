package app.calibration

import app.ride3.BleHeartbeatManager
import com.valvivio.novuto.ble.ConnectionTypeActivity
import t4.m

class ConnectionTypeStateLoader(private val activity: ConnectionTypeActivity) {

    suspend fun load(): Any? {
        // The cast throws ClassCastException unless the client is a BleHeartbeatManager.
        val manager = activity.client as BleHeartbeatManager
        val stateFlow = manager.connectionStateFlow
        return stateFlow.m(BleDriver(2, null))
    }
}
