/*
 * Decides how a BLE scan starts: denied permission shows a toast and finishes the activity,
 * Bluetooth off requests enablement, location off shows a dialog, and otherwise the scan starts,
 * after a disconnect first if a device is connected.
 */
package app.calibration

import android.widget.Toast
import app.ride.ui.ActionDispatcher
import app.bluetooth.requestBleEnablement
import app.dialog.DialogFactory
import app.ride3.ConnectionState
import app.ride3.ConnectionTrigger
import app.ride6.isLocationEnabled
import com.valvivio.novuto.R
import com.valvivio.novuto.ble.ScanBleActivity
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout

internal class ScanStartCoroutine(private val activity: ScanBleActivity) {
    suspend fun run() {
        if (!activity.blePermissionRequester.ensureBlePermission()) {
            Toast.makeText(activity, R.string.perm_denied, Toast.LENGTH_SHORT).show()
            activity.finish(); return
        }
        if (!activity.client.isBluetoothEnabled()) {
            activity.requestBleEnablement(); return
        }
        if (!isLocationEnabled(activity)) {
            val b = ActionDispatcher(2, ScanBleCallback(activity, 3), activity, false)
            // The dialog is shown only while the activity is not finishing, but the method returns
            // either way.
            if (!activity.isFinishing) {
                DialogFactory.showDialog(activity, R.string.location_service_required, R.string.location_service_med, action = b)
            }
            return
        }
        // A live connection has to be torn down before a new scan starts.
        val mode = if (activity.client.connectionStateFlow.value == ConnectionState.CONNECTED) {
            ScanStartMode.DISCONNECT_THEN_SCAN
        } else {
            ScanStartMode.START_SCAN
        }
        when (mode) {
            ScanStartMode.START_SCAN -> {
                ScanBleActivity.startScan(activity); return
            }
            ScanStartMode.DISCONNECT_THEN_SCAN -> Unit
        }
        // cleanReset is true only when the disconnect call returns and DISCONNECTED arrives within
        // 10 s; a timeout or any thrown error becomes false through getOrDefault.
        val cleanReset = runCatching {
            activity.client.disconnectDevice(ConnectionTrigger.SCAN_PREPARATION)
            withTimeout(10000L) { ConnectStateAwaiter(activity)() } ==
                ConnectionState.DISCONNECTED
        }.getOrDefault(false)
        // Without a clean reset the scan is abandoned with a toast and the activity finishes.
        if (!cleanReset) {
            Toast.makeText(activity, R.string.scan_client_reset_failed, Toast.LENGTH_SHORT).show()
            activity.finish()
            return
        }
        // A fixed 1 s pause separates the completed disconnect from the new scan.
        delay(1000L)
        ScanBleActivity.startScan(activity)
    }
}
