/*
 * Collects the riding state only while the activity is at least started; the suspending call
 * returns once the activity is destroyed.
 */
package app.dashboard.screen

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import com.valvivio.novuto.dashboard.RidingDataV2Activity

/**
 * Runs [DeviceStateCollector] bound to the activity's lifecycle.
 */
internal class LifecycleStateCollector(private val activity: RidingDataV2Activity) {
    
    suspend operator fun invoke() {
        // Dropping below STARTED cancels the collection, and each return to STARTED collects again
        // with a fresh collector.
        activity.repeatOnLifecycle(Lifecycle.State.STARTED) {
            DeviceStateCollector(activity).invoke()
        }
    }
}
