package app.device

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.core.content.ContextCompat
import app.dialog.alertDialog
import com.valvivio.novuto.R

/** Bluetooth is off: [onEnable] after asking the system to turn it on, or [onCancel]. */
@Composable
fun BluetoothDialog(onEnable: () -> Unit, onCancel: () -> Unit, onDismiss: () -> Unit) {
    val context = LocalContext.current
    alertDialog(
        title = stringResource(R.string.dash_bluetooth_title),
        message = stringResource(R.string.dash_bluetooth_message),
        onDismissRequest = onDismiss,
        confirmText = stringResource(R.string.dash_bluetooth_confirm),
        dismissText = stringResource(R.string.dash_dialog_cancel),
        onConfirm = {
            // Without Nearby devices (Android 12 up) the system refuses the request; its Bluetooth settings still turn it on.
            val action = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
                ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
            ) BluetoothAdapter.ACTION_REQUEST_ENABLE else Settings.ACTION_BLUETOOTH_SETTINGS
            runCatching { context.startActivity(Intent(action).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
            onEnable()
        },
        onDismiss = onCancel,
    )
}

/** Location services are off: opens their settings, then [onDismiss]. */
@Composable
fun LocationServiceDialog(onDismiss: () -> Unit) {
    val context = LocalContext.current
    alertDialog(
        title = stringResource(R.string.dash_location_title),
        message = stringResource(R.string.dash_location_message),
        onDismissRequest = onDismiss,
        confirmText = stringResource(R.string.dash_location_confirm),
        dismissText = stringResource(R.string.dash_dialog_cancel),
        onConfirm = {
            runCatching { context.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
            onDismiss()
        },
        onDismiss = onDismiss,
    )
}

/** The search for the bound device is running; [onDismiss] stops it. */
@Composable
fun DeviceSearchDialog(onDismiss: () -> Unit) {
    alertDialog(
        title = stringResource(R.string.dash_search_title),
        message = stringResource(R.string.dash_search_message),
        onDismissRequest = onDismiss,
        dismissText = stringResource(R.string.dash_dialog_cancel),
        onDismiss = onDismiss,
    )
}

/** The device was not found: how to wake the sensor. */
@Composable
fun SensorHintDialog(onDismiss: () -> Unit) {
    alertDialog(
        title = stringResource(R.string.dash_sensor_title),
        message = stringResource(R.string.dash_sensor_message),
        onDismissRequest = onDismiss,
        confirmText = stringResource(R.string.dash_sensor_confirm),
        onConfirm = onDismiss,
    )
}
