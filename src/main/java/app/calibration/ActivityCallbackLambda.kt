package app.calibration

import android.app.Activity
import android.content.Intent
import android.net.Uri
import app.navigation2.RouteHandler
import app.ride2.BleReconnectOverlayState
import app.route.DispatchFunction
import com.valvivio.novuto.MainActivity

/**
 * The reconnect dialog's device page on a calibration screen: the reconnect overlay is paused and
 * MainActivity shows the device's page. Kind 9 is the posture screen, which ends its calibration
 * ride first (DispatchFunction kind 9); any other kind is the installation calibrating screen
 * (DispatchFunction kind 6).
 */
class ActivityCallbackLambda(private val activity: Activity, private val kind: Int) : (BleReconnectOverlayState) -> Unit {
    override fun invoke(state: BleReconnectOverlayState) {
        DispatchFunction(activity, if (kind == 9) 9 else 6)(state.deviceSn)
    }
}

/**
 * Shows the device's page in MainActivity and closes this screen. Uri.encode escapes the address
 * for the path, so "AA:BB" becomes "/device/AA%3ABB"; CLEAR_TOP with SINGLE_TOP reuses a running
 * MainActivity and drops the activities above it.
 */
fun Activity.openDevicePage(address: String?) {
    if (address != null && !address.isBlank()) {
        RouteHandler.hashRouteFlow.value = "/device/" + Uri.encode(address)
    }
    startActivity(Intent(this, MainActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP))
    finish()
}
