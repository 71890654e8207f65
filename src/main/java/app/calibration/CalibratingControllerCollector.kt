/*
 * Collects the activity's bleReconnectOverlay state flow, handing each emitted value to
 * CalibrationStateCollector with index 1.
 */
package app.calibration

import com.valvivio.novuto.ble.CalibratingActivity

class CalibratingControllerCollector(private val activity: CalibratingActivity) {

    suspend operator fun invoke() {
        activity.bleReconnectOverlay.stateFlow.collect(
            CalibrationStateCollector(activity, 1)
        )
    }
}
