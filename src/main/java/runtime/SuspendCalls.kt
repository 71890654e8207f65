package runtime

import app.calibration.CalibrationEndCoroutine
import com.valvivio.novuto.ble.CalibratingActivity

/**
 * Static forms of the calibration screens' suspending steps. app.calibration.SuspendCallContinuation
 * is suspendCall's continuation as lowered Java spells it; Kotlin callers get their own.
 */
object SuspendCalls {
    /** Ends the installation calibration on the device (CalibrationEndCoroutine), then runs [callback]. */
    @JvmStatic
    suspend fun suspendCall(activity: CalibratingActivity?, callback: (() -> Unit)?) {
        CalibrationEndCoroutine(callback!!, activity!!).run()
    }
}
