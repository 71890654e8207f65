/*
 * Dispatches on caseIndex and casts payload and context to the types that case expects, so a
 * mismatched pair throws ClassCastException. Cases 0 and 1 show a throwable's message as a toast
 * in a calibrating or scanning activity. Case 3 logs it to a debug view model. Case 2 and every
 * other index pair a ConnectionState with a DeviceState or RideStatus.
 */
package app.calibration

import android.widget.Toast
import app.ble.debug.BleDebugViewModel
import app.ride2.DeviceState
import app.ride3.ConnectionState
import app.ride6.RideStatus
import com.valvivio.novuto.ble.CalibratingActivity
import com.valvivio.novuto.ble.ScanBleActivity

class ScanErrorHandler(
    private val caseIndex: Int,
    private val payload: Any?,
    private val context: Any?,
) {
    fun invoke(): Any? = when (caseIndex) {
        0 -> {
            val error = payload as Throwable
            val activity = context as CalibratingActivity
            // Falls back to a string resource when the throwable has no message.
            val message = error.message ?: activity.getString(2131689532)
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
        }
        1 -> {
            val error = payload as Throwable
            val activity = context as ScanBleActivity
            val message = error.message ?: activity.getString(2131689532)
            // 0 is the value of Toast.LENGTH_SHORT, so this matches case 0's duration.
            Toast.makeText(activity, message, 0).show()
        }
        2 -> {
            val state = payload as ConnectionState
            val reason = context as DeviceState
            Pair(state, reason)
        }
        3 -> {
            val error = payload as Throwable
            val vm = context as BleDebugViewModel
            vm.addLog("Scan error: ${error.message}")
        }
        else -> {
            val state = payload as ConnectionState
            val reason = context as RideStatus
            Pair(state, reason)
        }
    }

}
