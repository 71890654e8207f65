package app.ride2

import app.ride3.RideDevice

/**
 * Accepts a scanned device that is [device]: the same address, or else the same name
 * (ConnectedDeviceCollector, BleScanner.scanForDevice).
 */
class DeviceStateHandler(private val device: RideDevice) : suspend (RideDevice) -> Boolean {
    override suspend fun invoke(found: RideDevice): Boolean =
        found.address == device.address || found.name == device.name
}
