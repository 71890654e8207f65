/*
 * Collects connection states only while the activity is at least STARTED; collection is cancelled
 * on stop and started again on each return to STARTED.
 */
package app.calibration

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import com.valvivio.novuto.ble.CalibratingActivity

suspend fun CalibratingActivity.CalibrationStateLauncher() {
    repeatOnLifecycle(Lifecycle.State.STARTED) {
        CalibrationStateCollector2()
    }
}
