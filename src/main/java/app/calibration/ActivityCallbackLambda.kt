package app.calibration

import android.app.Activity
import app.ride2.BleReconnectOverlayState
import app.route.DispatchFunction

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
