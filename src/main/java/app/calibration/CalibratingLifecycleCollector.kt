package app.calibration

import com.valvivio.novuto.ble.CalibratingActivity

class CalibratingLifecycleCollector(private val activity: CalibratingActivity) {

    suspend operator fun invoke() {
        // Runs CalibratingStartedBlock for this activity with a null second argument.
        androidx.lifecycle.a0_2.n(
            activity,
            CalibratingStartedBlock(activity, null),
        )
    }
}
