package app.calibration

import app.ble.calibration.ConnectedStateCheck
import app.ride3.BleHeartbeatManager
import app.ride3.ConnectionState
import com.valvivio.novuto.ble.ConnectionTypeActivity
import kotlinx.coroutines.flow.first

class ConnectionTypeStateCollector(private val activity: ConnectionTypeActivity) {


    /** Suspends until the client reports CONNECTED (ConnectedStateCheck). */
    suspend operator fun invoke(): Any? {
        val manager = activity.client as BleHeartbeatManager
        // Same lookup as ConnectionTypeStateLoader, but passes a ConnectedStateCheck instead of
        // DisconnectedPredicate.
        @Suppress("UNCHECKED_CAST")
        return manager.connectionStateFlow.first(
            ConnectedStateCheck(
                2,
                null
            ) as suspend (ConnectionState) -> Boolean
        )
    }
}
