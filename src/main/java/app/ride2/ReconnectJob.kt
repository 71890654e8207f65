package app.ride2

/**
 * Started when the link drops during a ride: the BLE client starts its bounded auto reconnect, and
 * a failed one comes back as ReconnectFailed. BleReconnectController announces the drop.
 */
internal class ReconnectJob(private val owner: RideSessionManager2) {
    suspend fun run() {
        owner.bleClient.reconnectIfNeeded()
    }
}
