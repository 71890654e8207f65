package app.ride2

import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.flow.FlowCollector

/**
 * Hands each value of a Flash round's source on to the round's [channel]: kind 0 the link's
 * states (RideStateCollector), 1 the device's sensor events (ResultCollector). The round
 * (FlashTelemetryJob) tells them apart by type.
 */
class ChannelForwarder(private val channel: SendChannel<Any>, private val kind: Int) : FlowCollector<Any> {
    override suspend fun emit(value: Any) {
        channel.send(value)
    }
}
