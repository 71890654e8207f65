/*
 * Checks three preconditions in order before opening ScanBleActivity: BLE permission, Bluetooth
 * enabled, then location enabled. The first failed check ends the call. A missing permission
 * returns silently, disabled Bluetooth triggers promptEnableBluetooth, and disabled location shows
 * a GPS dialog whose positive action is an ActionDispatcher.
 */
package app.calibration

import android.content.Intent
import app.bluetooth.promptEnableBluetooth
import app.dialog.DialogFactory
import app.ride.ui.ActionDispatcher
import app.ride6.isLocationEnabled
import com.valvivio.novuto.R
import com.valvivio.novuto.ble.ConnectionTypeActivity
import com.valvivio.novuto.ble.ScanBleActivity

class ConnectionTypeBlePermissionCheck(private val activity: ConnectionTypeActivity) {

    suspend operator fun invoke() {
        val permissionRequester = activity.blePermissionRequester
        val hasPermission = permissionRequester.ensureBlePermission()
        if (!hasPermission) return
        val client = activity.client
        val isConnected = client.isBluetoothEnabled()
        if (!isConnected) {
            activity.promptEnableBluetooth()
            return
        }
        val isEnabled = isLocationEnabled(activity)
        if (!isEnabled) {
            val activity2 = activity
            // The dialog is skipped when the activity is already finishing, so nothing is shown on
            // a closing screen.
            if (!activity2.isFinishing) {
                DialogFactory.show(
                    appContext = activity2,
                    title = R.string.enable_gps_title,
                    message = R.string.gps_turn_on_message,
                    onPositive = ActionDispatcher(2, null, activity, false),
                )
            }
            return
        }
        // Reached only when permission, Bluetooth and location all pass.
        activity.startActivity(Intent(activity, ScanBleActivity::class.java))
    }
}
