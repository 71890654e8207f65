package app.ride3

/**
 * A ride device as scanned or stored: its BLE address, advertised (or bound) name and, once the
 * backend assigned one, the device instance id.
 */
data class RideDevice(
    val address: String,
    val name: String,
    val instanceId: Long? = null,
)
