package app.ride3

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.first

/**
 * Completes [session] with `false` once Bluetooth is reported off, so the
 * reconnect wait ends without running into its timeout.
 */
internal suspend fun BleHeartbeatManager.reconnectWatcher(session: CompletableDeferred<Boolean>) {
    service.bluetoothEnabledFlow.first { !it }
    // Has no effect if reconnectJob already completed the session first.
    session.complete(false)
}
