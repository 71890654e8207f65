/*
 * While the activity is STARTED, wraps the BLE client's message flow in PreferenceFlowMapper with
 * an error callback routed through ScanErrorHandler case 0, and collects the mapped values into
 * CalibrationStateCollector case 0.
 */
package app.calibration

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import app.ride.ui.PreferenceFlowMapper
import app.ride3.BleHeartbeatManager
import com.valvivio.novuto.ble.CalibratingActivity

class CalibratingStateCollector(private val activity: CalibratingActivity) {

    suspend operator fun invoke() {
        activity.repeatOnLifecycle(Lifecycle.State.STARTED) {
            // The cast runs again each time the block restarts and throws ClassCastException if
            // the client is not a BleHeartbeatManager.
            val manager = activity.client as BleHeartbeatManager
            val messageFlow = manager.messages
            // Errors from the message flow are shown to the user as a toast
            val mapFlow = PreferenceFlowMapper(
                messageFlow,
                { error: Throwable -> ScanErrorHandler(0, error, activity).invoke() },
                5,
            )
            mapFlow.collect(CalibrationStateCollector(activity, 0))
        }
    }
}
