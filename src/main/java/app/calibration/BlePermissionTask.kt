/*
 * Checks the BLE permission through the activity's requester. When it is refused, a toast is
 * shown; when it is granted, a connection to the given device is started.
 */
package app.calibration

import android.widget.Toast
import app.ride3.RideDevice
import com.valvivio.novuto.ble.ScanBleActivity

class BlePermissionTask(private val activity: ScanBleActivity, private val device: RideDevice) {
    suspend fun run(): kotlin.Unit {
        if (!activity.blePermissionRequester.ensureBlePermission()) {
            Toast.makeText(activity, 2131689647, 0).show()
        } else {
            ScanBleActivity.startConnect(activity, device)
        }
    }
}
