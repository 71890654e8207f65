package app.platform

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import app.bridge2.LocationBridgeHandler
import app.bridge2.LocationState
import app.bridge2.ToastBridgeHandler
import app.login.RecordAudioPermissionContinuation
import app.login.ToggleContinuation
import app.ride6.isLocationEnabled
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import location.LocationListenerAdapter

/**
 * The page's "app" module (LocationBridgeHandler) as the application registers it: the app's
 * version name, and the permission and location steps of [LocationPermissionHost]. A current
 * location is AMap's next single fix within 10 s (LocationListenerAdapter).
 */
fun appLocationBridgeHandler(context: Context): LocationBridgeHandler {
    val host = LocationPermissionHost(context)
    val version = context.packageManager.getPackageInfo(context.packageName, 0).versionName
    return LocationBridgeHandler(
        version,
        context,
        { LocationState(host.hasLocationPermission(), isLocationEnabled(context)) },
        { host.requestLocationPermission() },
        { openSettingsIfDisabled, showGuideDialog -> host.ToggleContinuation(openSettingsIfDisabled, showGuideDialog) },
        {
            withTimeoutOrNull(10_000L) {
                suspendCancellableCoroutine { continuation ->
                    val client = AMapLocationClient(context.applicationContext)
                    client.setLocationOption(AMapLocationClientOption().apply { isOnceLocation = true })
                    client.setLocationListener(LocationListenerAdapter(continuation, client))
                    continuation.invokeOnCancellation { client.stopLocation(); client.onDestroy() }
                    client.startLocation()
                }
            }
        },
        { host.RecordAudioPermissionContinuation() == true },
    )
}

/** The page's "toast" module: the text is shown as a short toast on the main thread. */
fun appToastBridgeHandler(context: Context): ToastBridgeHandler {
    val mainHandler = Handler(Looper.getMainLooper())
    return ToastBridgeHandler { message ->
        mainHandler.post { Toast.makeText(context, message, Toast.LENGTH_SHORT).show() }
    }
}
