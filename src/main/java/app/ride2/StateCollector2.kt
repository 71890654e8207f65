package app.ride2

private class StateCollector2(
    private val controller: BleReconnectController,
) {
    suspend fun run() {
        // Shares PulseUpdateListener with EventCollector, which passes 1 instead of 0.
        controller.bleClient.connectionState.collect(PulseUpdateListener(controller, 0))
    }
}
