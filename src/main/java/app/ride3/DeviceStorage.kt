package app.ride3

import android.content.SharedPreferences

/**
 * [DeviceStore] kept in the "ride_ble" SharedPreferences: one bound device and, per device id,
 * its vehicle type and data format.
 */
class DeviceStorage(val preferences: SharedPreferences) : DeviceStore {
    override fun loadDevice(): RideDevice? {
        val address = preferences.getString(KEY_ADDRESS, null) ?: return null
        val instanceId = if (preferences.contains(KEY_INSTANCE_ID)) preferences.getLong(KEY_INSTANCE_ID, 0L) else null
        return RideDevice(address, preferences.getString(KEY_NAME, null).orEmpty(), instanceId, preferences.getString(KEY_DEVICE_TYPE, null))
    }

    override fun saveDevice(device: RideDevice) {
        val editor = preferences.edit()
            .putString(KEY_ADDRESS, device.address)
            .putString(KEY_NAME, device.name)
            .putString(KEY_DEVICE_TYPE, device.deviceType)
        val instanceId = device.instanceId
        if (instanceId != null) editor.putLong(KEY_INSTANCE_ID, instanceId) else editor.remove(KEY_INSTANCE_ID)
        editor.apply()
    }

    override fun clearDevice() {
        preferences.edit().remove(KEY_ADDRESS).remove(KEY_NAME).remove(KEY_INSTANCE_ID).remove(KEY_DEVICE_TYPE).apply()
    }

    override fun loadFlowConfig(deviceId: String): RideFlowConfiguration? {
        val vehicleKey = "$KEY_VEHICLE_TYPE$deviceId"
        val formatKey = "$KEY_DATA_FORMAT$deviceId"
        if (!preferences.contains(vehicleKey) || !preferences.contains(formatKey)) return null
        return RideFlowConfiguration(preferences.getInt(vehicleKey, 0), preferences.getInt(formatKey, 1))
    }

    override fun saveFlowConfig(deviceId: String, config: RideFlowConfiguration) {
        preferences.edit()
            .putInt("$KEY_VEHICLE_TYPE$deviceId", config.vehicleType)
            .putInt("$KEY_DATA_FORMAT$deviceId", config.dataFormat)
            .apply()
    }

    private companion object {
        const val KEY_ADDRESS = "device_address"
        const val KEY_NAME = "device_name"
        const val KEY_INSTANCE_ID = "device_instance_id"
        const val KEY_DEVICE_TYPE = "device_type"
        const val KEY_VEHICLE_TYPE = "flow_vehicle_type_"
        const val KEY_DATA_FORMAT = "flow_data_format_"
    }
}
