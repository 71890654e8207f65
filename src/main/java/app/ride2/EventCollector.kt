/*
 * Feeds each BLE message to a RideSessionEventSink built with 1.
 */
package app.ride2

internal class EventCollector(
    private val controller: BleReconnectController,
) {
    suspend fun run() {
        controller.bleClient.messages.collect(RideSessionEventSink(1, controller))
    }
}
