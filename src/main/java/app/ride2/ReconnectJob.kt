package app.ride2

/**
 * Started when the link drops during a ride: the rider hears that the device is gone, and the BLE
 * client starts its bounded auto reconnect. A failed reconnect comes back as ReconnectFailed.
 */
internal class ReconnectJob(private val owner: RideSessionManager2) {
    suspend fun run() {
        owner.announcer.play(RideAnalyticsEvent.DISCONNECTED, null)
        owner.bleClient.reconnectIfNeeded()
    }
}
