package app.ride.ui

import app.ride2.TelemetrySyncManager
import app.ride3.ConnectionState
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector of the ride device's link states for its owner; [kind] 1 is the HomeFlash sync
 * ([TelemetrySyncManager]): each time the device connects, one Flash round runs.
 */
class RideDispatcher(private val owner: Any, private val kind: Int) : FlowCollector<Any?> {

    override suspend fun emit(value: Any?) {
        handleState(value as ConnectionState)
    }

    suspend fun handleState(state: ConnectionState) {
        if (kind == 1 && state == ConnectionState.CONNECTED) {
            (owner as TelemetrySyncManager).onConnected()
        }
    }
}
