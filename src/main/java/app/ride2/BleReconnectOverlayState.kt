package app.ride2

/**
 * Defaults describe the hidden overlay: no attempt, three attempts at most, Bluetooth on.
 */
data class BleReconnectOverlayState(
    val phase: DialogVisibility = DialogVisibility.Hidden,
    val attempt: Int = 0,
    val maxAttempts: Int = 3,
    val deviceSn: String? = null,
    val failureResolution: CalibrationGridState = CalibrationGridState.OPEN_DEVICE_DETAIL,
    /** The last BLE error of a failed reconnect, when there was one (GpsResumeTask). */
    val message: String? = null,
    val bluetoothEnabled: Boolean = true
)
