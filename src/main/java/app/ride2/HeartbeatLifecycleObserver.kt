/*
 * On lifecycle start, launches a foreground reconnect in the heartbeat's scope, but only when the
 * heartbeat is enabled and the user has not disconnected.
 */
package app.ride2

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import app.ride3.BleHeartbeatManager
import kotlinx.coroutines.launch

class HeartbeatLifecycleObserver(private val authGate: RideHeartbeat) : DefaultLifecycleObserver {
    override fun onStart(owner: LifecycleOwner) {
        if (!authGate.heartbeatEnabled || (authGate.bleClient as BleHeartbeatManager).userDisconnected) {
            return
        }
        // If the scope is null, nothing is launched.
        authGate.heartbeatJob?.launch {
            ForegroundReconnectAction(authGate)()
        }
    }
}
