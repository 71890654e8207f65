package app.ble.calibration

/**
 * Suspends while the native calibration flow runs.
 */
interface CalibrationFlow {
    suspend fun runCalibration()
}
