/*
 * Waits one second, then launches ScanStartCoroutine on the activity's lifecycleScope without
 * awaiting it.
 */
package app.calibration

import androidx.lifecycle.lifecycleScope
import com.valvivio.novuto.ble.ScanBleActivity
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class DelayedLaunchSuspend(private val activity: ScanBleActivity) {
    suspend fun run() {
        delay(1000)
        activity.lifecycleScope.launch { ScanStartCoroutine(activity).run() }
    }
}
