package app.calibration

import com.valvivio.novuto.ble.CalibratingActivity
import app.ui.util.runWithCleanup

suspend fun CalibratingActivity.CalibrationPersistCoroutine() {
    // Persisting is paired with clearing the recovery store as its cleanup step.
    runWithCleanup(
        calibrationCompletionCoordinator::persistCalibrated,
        calibrationRecoveryStore::clear
    )
}
