/*
 * Function object whose action code chooses its effect. Code 0 builds a DeviceRepository whose
 * lambda runs SessionUserIdTask, codes 1 and 2 finish the activity, and any other code sets
 * resumeCheckPending.
 */
package app.calibration

import com.valvivio.novuto.ble.ScanBleActivity

class ScanBleCallback(private val owner: ScanBleActivity, private val action: Int) : (() -> Any) {
    public override operator fun invoke(): Any {
        return when (action) {
            0 -> DeviceRepository(owner.deviceApi) { SessionUserIdTask(owner).run() }

            1 -> owner.finish()

            2 -> owner.finish()

            else -> {
                owner.resumeCheckPending = true
                kotlin.Unit
            }
        }
    }
}
