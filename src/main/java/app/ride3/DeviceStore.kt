package app.ride3

/**
 * Persists the bound ride device and the ride-flow configuration of each device.
 */
interface DeviceStore {
    fun loadDevice(): RideDevice?

    fun saveDevice(device: RideDevice)

    /** Forgets the bound device; the flow configurations stay. */
    fun clearDevice()

    fun loadFlowConfig(deviceId: String): RideFlowConfiguration?

    fun saveFlowConfig(deviceId: String, config: RideFlowConfiguration)
}
