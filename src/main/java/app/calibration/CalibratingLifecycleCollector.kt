/*
 * Runs CalibratingStartedBlock while the activity is at least STARTED: repeatOnLifecycle cancels
 * it on stop, relaunches it on the next start, and suspends until destruction.
 */
package app.calibration

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import com.valvivio.novuto.ble.CalibratingActivity

class CalibratingLifecycleCollector(private val activity: CalibratingActivity) {

    suspend operator fun invoke() {
        activity.repeatOnLifecycle(
            Lifecycle.State.STARTED,
            CalibratingStartedBlock(activity, null),
        )
    }
}
