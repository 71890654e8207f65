package app.ride3

/**
 * A ride device as scanned or stored: its BLE address, advertised (or bound) name and, once the
 * backend assigned one, the device instance id and the device type it reported.
 */
data class RideDevice @JvmOverloads constructor(
    val address: String,
    val name: String,
    val instanceId: Long? = null,
    val deviceType: String? = null,
)
