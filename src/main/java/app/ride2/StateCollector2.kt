package app.ride2

internal class StateCollector2(
    private val controller: BleReconnectController,
) {
    suspend fun run() {
        // Shares RideSessionEventSink with EventCollector, which passes 1 instead of 0.
        controller.bleClient.connectionState.collect(RideSessionEventSink(0, controller))
    }
}
