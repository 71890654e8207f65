/*
 * Feeds every BLE message to a mode-1 DeviceStateCollector, which forwards heartbeats; never
 * returns.
 */
package app.ride2

internal class DeviceStateWatcher2(
    private val owner: LuminanceSampler,
) {
    suspend operator fun invoke(): Nothing {
        owner.bleClient.messages.collect(
            DeviceStateCollector(1, owner)
        )
    }
}
