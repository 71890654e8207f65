package app.calibration

import com.valvivio.novuto.ble.CalibratingActivity

suspend fun CalibratingActivity.CalibrationPersistCoroutine() {
    // Persisting is paired with clearing the recovery store as its cleanup step; a failed upload
    // keeps the recovery record.
    calibrationCompletionCoordinator.uploadCalibrationStatus()
    calibrationRecoveryStore.clear()
}
