package app.webbridge

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import com.valvivio.novuto.core.bridge.BridgeResult

/**
 * Opens system settings screens for the page.
 *
 * actions: openAppSettings (this app's details), openLocationSettings, openBluetoothSettings,
 * openNotificationSettings (this app's notifications)
 */
class SystemSettingsBridgeHandler(
    private val context: Context,
) : BridgeHandler {
    override suspend fun handle(name: String, json: String): BridgeResult {
        val intent = when (name) {
            "openAppSettings" -> Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))
            "openLocationSettings" -> Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
            "openBluetoothSettings" -> Intent(Settings.ACTION_BLUETOOTH_SETTINGS)
            "openNotificationSettings" -> Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
            else -> return BridgeResult(101, null, "action not found")
        }
        return try {
            // The application context needs a new task to start an activity.
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            BridgeResult(0, null, "ok")
        } catch (e: Exception) {
            BridgeResult(500, null, e.message ?: "open settings failed")
        }
    }
}
