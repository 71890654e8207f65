/*
 * Hands every connection state to a mode-0 DeviceStateCollector; the collection never returns
 * normally.
 */
package app.ride2

internal class ConnectionStateWatcher(
    private val owner: LuminanceSampler,
) {
    suspend operator fun invoke(): Nothing {
        owner.bleClient.connectionStateFlow.collect(
            DeviceStateCollector(0, owner)
        )
    }
}
