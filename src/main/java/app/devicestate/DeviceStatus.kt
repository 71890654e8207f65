package app.devicestate

/** Whether Bluetooth is on and location is enabled, read together (DispatchLambda kind 11). */
data class DeviceStatus(val bluetoothAvailable: Boolean, val locationEnabled: Boolean)
