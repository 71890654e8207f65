package app.dialog

/** Whether the device is connected, for the BLE status row (CalibrationContentLambda case 1). */
data class BleStatus(val connected: Boolean)
