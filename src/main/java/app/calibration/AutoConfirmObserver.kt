/*
 * Forwards each value of the activity client's installationFlag flow to its auto-confirm
 * controller, for as long as observe keeps collecting.
 */
package app.calibration

import com.valvivio.novuto.ble.CalibratingActivity

class AutoConfirmObserver(
    private val activity: CalibratingActivity,
) {
    suspend fun observe() {
        val bleClient = activity.client
        val autoConfirmController = activity.autoConfirmController
        val flow = bleClient.installationFlag
        val collector = EventCollector<Int?>(autoConfirmController, 0)
        flow.collect(collector)
    }
}
