package bluetooth2

import app.ride2.DeviceStateHandler
import app.ride3.RideDevice
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.firstOrNull

/**
 * Scans for ride devices. [events] emits every device whose name passes the prefix check; the
 * other calls run on top of it until they have their answer or the caller cancels.
 */
interface BleScanner {
    fun events(): Flow<RideDevice>

    /** The first device with the same address, or else the same name. */
    suspend fun scanForDevice(device: RideDevice): RideDevice? =
        events().firstOrNull(DeviceStateHandler(device))

    suspend fun scanForDevice(name: String): RideDevice? =
        events().firstOrNull { it.name == name }

    /**
     * Adds each device whose name starts with [namePrefix] to [into], once per address. It only
     * ends when the caller cancels, for example through a timeout.
     */
    suspend fun scanDevices(into: MutableList<RideDevice>, namePrefix: String) {
        events().collect { device ->
            if (device.name.startsWith(namePrefix) && into.none { it.address == device.address }) {
                into.add(device)
            }
        }
    }

    companion object {
        fun matchesPrefix(name: String?): Boolean = PrefixMatcher.matchesPrefix(name)
    }
}
