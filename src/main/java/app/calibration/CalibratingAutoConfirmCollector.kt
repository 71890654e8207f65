/*
 * Collects the activity's autoConfirmController state flow, handing each emitted value to
 * ActionHandler with index 0.
 */
package app.calibration

import com.valvivio.novuto.ble.CalibratingActivity

class CalibratingAutoConfirmCollector(private val activity: CalibratingActivity) {

    suspend operator fun invoke() {
        activity.autoConfirmController.state.collect(
            ActionHandler(activity, 0)
        )
    }
}
