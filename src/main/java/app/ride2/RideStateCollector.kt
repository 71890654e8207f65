/*
 * Collects the session's BLE connection states with a ChannelForwarder built on the channel and
 * tag 0; the call never returns normally.
 */
package app.ride2

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.SendChannel

class RideStateCollector(
    private val session: TelemetrySyncManager,
    private val channel : SendChannel<Any>
) {
    suspend operator fun invoke(scope: CoroutineScope): Nothing {
        session.bleClient.connectionStateFlow.collect(ChannelForwarder(channel, 0))
    }
}
