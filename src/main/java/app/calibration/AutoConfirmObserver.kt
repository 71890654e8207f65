package app.calibration

import com.valvivio.novuto.ble.CalibratingActivity
import kotlinx.coroutines.flow.FlowCollector

class AutoConfirmObserver(
    private val activity: CalibratingActivity,
) {
    /**
     * Suspends for as long as the flag flow is collected, passing each value to the controller.
     */
    suspend fun observe() {
        val bleClient = activity.client
        val autoConfirmController = activity.autoConfirmController
        val flow = bleClient.installationFlag
        val collector = FlowCollector<Int?> { autoConfirmController.onInstallationFlag(it) }
        flow.collect(collector)
    }
}
