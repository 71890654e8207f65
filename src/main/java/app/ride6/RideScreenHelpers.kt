@file:JvmName("RideScreenKt")
@file:JvmMultifileClass

package app.ride6

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat

// The ride screen's helpers that need no composable of RideScreenKt.kt; they are part of the same
// RideScreenKt class for Java callers.

/**
 * This unwraps ContextWrapper layers through baseContext until an Activity appears. It returns
 * null for an application context or any chain that ends without one.
 */
fun android.content.Context.getActivity(): Activity? {
    var current = this
    while (current is ContextWrapper) {
        if (current is Activity) return current
        current = current.baseContext
    }
    return null
}

/**
 * Either grant is enough, so the location may be coarse.
 */
fun hasLocationPermission(context: android.content.Context): Boolean {
    return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
}

fun isLocationEnabled(context: android.content.Context): Boolean {
    // A missing LocationManager is treated as location being off.
    val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return false
    return locationManager.isLocationEnabled
}

fun openLocationSettings(context: android.content.Context, onUnavailable: () -> Unit) {
    try {
        // The activity is addressed by class name in this package. Any failure to start it,
        // including a missing class, goes to onUnavailable. NEW_TASK lets a non-Activity context
        // start it.
        val intent = Intent().setClassName(context.packageName, "com.valvivio.novuto.location.LocationSettingsActivity").apply {
            putExtra("show_guide", true)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    } catch (_: Throwable) {
        onUnavailable()
    }
}


/** Sets a remembered flag of the ride screen (the setter of a `var x by remember { mutableStateOf(..) }`). */
fun setFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/** Reads a remembered flag of the ride screen, such as whether the location permission is granted. */
fun isDismissed(state: MutableState<Boolean>): Boolean = state.value

const val defaultFlag = 0
