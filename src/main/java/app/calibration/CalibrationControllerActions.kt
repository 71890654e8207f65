package app.calibration

/**
 * Sends the gyro calibration command: the suspend send function CalibrationController was
 * built with (its onStatusChanged slot; see calibration.AutoConfirmController).
 */
@Suppress("UNCHECKED_CAST")
suspend fun CalibrationController.sendCalibration() {
    (onStatusChanged as suspend () -> Unit).invoke()
}
