/*
 * Collects the activity's autoConfirmController count flow, handing each emitted value to
 * ActionHandler with index 1.
 */
package app.calibration

import com.valvivio.novuto.ble.CalibratingActivity

class CalibratingAutoConfirmSecondCollector(private val activity: CalibratingActivity) {

    suspend operator fun invoke() {
        activity.autoConfirmController.count.collect(
            ActionHandler(activity, 1)
        )
    }
}
