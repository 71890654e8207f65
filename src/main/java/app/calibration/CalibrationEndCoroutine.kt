/*
 * Ends installation-position calibration by stopping the coordinator's installation, clears the
 * recovery store only if that stop returns without throwing, and logs a failure instead.
 */
package app.calibration

import android.util.Log
import com.valvivio.novuto.ble.CalibratingActivity

internal class CalibrationEndCoroutine(private val onFinished: () -> Unit, private val activity: CalibratingActivity) {
    suspend fun run() {
        runCatching {
            activity.heartbeatCalibrationFlowCoordinator.stopInstallation()
        }.onSuccess {
            activity.calibrationRecoveryStore.clear()
        }.onFailure { throwable ->
            Log.w("CalibrationInstallPosition", "Failed to end installation-position calibration", throwable)
        }
        // onFinished runs whether stopping succeeded or failed, so callers always get their
        // callback.
        onFinished()
    }
}
