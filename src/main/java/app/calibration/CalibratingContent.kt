package app.calibration

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import app.dialog.BleReconnectDialog
import app.navigation2.RouteHandler
import com.valvivio.novuto.MainActivity
import com.valvivio.novuto.ble.CalibratingActivity

/**
 * The Compose part of the installation calibrating screen: the BLE reconnect dialog of the
 * activity's reconnect controller. Closing it abandons the calibration; a failure that points to
 * the device page opens that page in MainActivity.
 */
@Composable
fun CalibratingContent(activity: CalibratingActivity) {
    val overlay by activity.bleReconnectOverlay.stateFlow.collectAsState()
    BleReconnectDialog(
        overlay,
        activity::abandonInstallationCalibrationFromReconnectSheet,
        { state -> openDeviceDetail(activity, state.deviceSn) },
    )
}

private fun openDeviceDetail(activity: CalibratingActivity, address: String?) {
    activity.bleReconnectOverlay.markPaused()
    activity.openDevicePage(address)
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
