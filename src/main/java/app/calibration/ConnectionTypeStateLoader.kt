/*
 * Reads the BLE client's connection state flow and returns the first state that
 * DisconnectedPredicate accepts, and collection stops at that match.
 */
package app.calibration

import app.ride3.BleHeartbeatManager
import app.ride3.ConnectionState
import com.valvivio.novuto.ble.ConnectionTypeActivity
import kotlinx.coroutines.flow.first

class ConnectionTypeStateLoader(private val activity: ConnectionTypeActivity) {

    /** Suspends until the client reports DISCONNECTED (DisconnectedPredicate). */
    suspend fun load(): Any? {
        // Throws ClassCastException if the client is any other type.
        val manager = activity.client as BleHeartbeatManager
        val stateFlow = manager.connectionStateFlow
        @Suppress("UNCHECKED_CAST")
        return stateFlow.first(DisconnectedPredicate(2, null) as suspend (ConnectionState) -> Boolean)
    }
}
