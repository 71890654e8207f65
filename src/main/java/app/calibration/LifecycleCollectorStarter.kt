/*
 * Runs BleStateCollector while the activity is STARTED, cancelling it on stop and restarting it on
 * each start.
 */
package app.calibration

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import com.valvivio.novuto.ble.ScanBleActivity

class LifecycleCollectorStarter(
    private val activity: ScanBleActivity,
) {
    suspend fun run() {
        activity.repeatOnLifecycle(Lifecycle.State.STARTED) { BleStateCollector(activity).run() }
    }
}
