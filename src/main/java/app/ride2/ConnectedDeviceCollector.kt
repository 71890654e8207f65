package app.ride2

import app.ride3.RideDevice
import kotlinx.coroutines.flow.first

// Returns the first scanner device event accepted by the handler bound to this device.
internal class ConnectedDeviceCollector(
    private val owner: RideSessionController,
    private val device: RideDevice
) {
    /**
     * Throws IllegalArgumentException if no scanner is set; otherwise suspends until a matching
     * event arrives.
     */
    suspend fun collect() =
        requireNotNull(owner.scanner).events().first(DeviceStateHandler(device))
}
