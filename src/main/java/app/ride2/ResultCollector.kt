/*
 * Pushes every sensor event from the BLE client into target through ChannelForwarder.
 */
package app.ride2

import kotlinx.coroutines.channels.Channel

internal class ResultCollector(
    private val manager: SensorEventRelay,
    private val target: Channel<Any?>,
) {
    suspend fun run() {
        manager.bleClient.sensorEventsFlow.collect(ChannelForwarder(target, 1))
    }
}
