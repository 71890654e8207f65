package app.ride.ui

import app.ride2.RideHeartbeat
import app.ride2.TelemetrySyncManager
import app.ride3.ConnectionState
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector of the ride device's session flows for its owner; [kind] picks which:
 * 1, the HomeFlash sync ([TelemetrySyncManager]) on the link's states: each time the device
 * connects, one Flash round runs;
 * 2, the heartbeat ([RideHeartbeat], CombinedFlowCollectionAction) on whether the user is signed in
 * to the main screen: signed in, the heartbeat is on and the saved device is reconnected; signed
 * out, it is off and auto reconnect is disabled.
 */
class RideDispatcher(private val owner: Any, private val kind: Int) : FlowCollector<Any?> {

    override suspend fun emit(value: Any?) {
        if (kind == 2) {
            val heartbeat = owner as RideHeartbeat
            heartbeat.heartbeatEnabled = value as Boolean
            if (value) heartbeat.reconnectAfterLogin() else heartbeat.disableAutoReconnect()
        } else {
            handleState(value as ConnectionState)
        }
    }

    suspend fun handleState(state: ConnectionState) {
        if (state == ConnectionState.CONNECTED) {
            (owner as TelemetrySyncManager).onConnected()
        }
    }
}
