/*
 * Answers the page's getAppInfo bridge action with package, version and OS details read from
 * PackageManager and Build. Any other action name gets code 101 and no data.
 */
package app.webbridge

import android.content.Context
import android.os.Build
import androidx.core.content.pm.PackageInfoCompat
import com.valvivio.novuto.core.bridge.BridgeResult
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Tells the page about the installed app and the device.
 *
 * action: getAppInfo → {packageName, versionName, versionCode, platform, osVersion, sdkInt}
 */
class AppInfoBridgeHandler(
    private val context: Context,
) : BridgeHandler {
    override suspend fun handle(name: String, json: String): BridgeResult = when (name) {
        "getAppInfo" -> {
            // Flags 0 asks for no extra package data, because only versionName and the version
            // code are read.
            val info = context.packageManager.getPackageInfo(context.packageName, 0)
            BridgeResult(
                code = 0,
                data = buildJsonObject {
                    put("packageName", context.packageName)
                    // versionName can be null, and put writes it as JSON null.
                    put("versionName", info.versionName)
                    // PackageInfoCompat gives the long version code on every API level, including
                    // versionCodeMajor where the platform has it.
                    put("versionCode", PackageInfoCompat.getLongVersionCode(info))
                    put("platform", "android")
                    put("osVersion", Build.VERSION.RELEASE)
                    put("sdkInt", Build.VERSION.SDK_INT)
                },
                message = "ok",
            )
        }
        else -> BridgeResult(101, null, "action not found")
    }
}
