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
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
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

// Parts that the lowered content lambdas beside this file call, where Java cannot name the
// Compose functions themselves (their value-class parameters give them mangled JVM names).

/** The x and y of a drag amount (an Offset) handed to a Java drag lambda. */
fun offsetX(offset: Any): Float = (offset as Offset).x

fun offsetY(offset: Any): Float = (offset as Offset).y

/** The icon of a map button label (LabelWrapper kind 0). */
@Composable
@JvmName("LabelIcon")
fun LabelIcon(icon: ImageVector, description: String, modifier: Modifier?, tint: Color) {
    Icon(imageVector = icon, contentDescription = description, modifier = modifier ?: Modifier, tint = tint)
}

/** The painted icon of a labelled button (LabelWrapper's other kinds). */
@Composable
@JvmName("LabelPainterIcon")
fun LabelPainterIcon(icon: Painter, description: String, modifier: Modifier, tint: Color) {
    Icon(painter = icon, contentDescription = description, modifier = modifier, tint = tint)
}

fun iconSize(modifier: Modifier, sizeDp: Int): Modifier = modifier.size(sizeDp.dp)

fun topPadding(topDp: Int, modifier: Modifier): Modifier = modifier.padding(top = topDp.dp)

/** Which step of a short sequence is current: a dot per step, the current one in [color]. */
@Composable
@JvmName("StepIndicator")
fun StepIndicator(stepOrdinal: Int, color: Color, modifier: Modifier) {
    Row(modifier = modifier, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        repeat(3) { index ->
            Box(Modifier.size(if (index == stepOrdinal) 8.dp else 6.dp).background(if (index == stepOrdinal) color else color.copy(alpha = 0.3f), CircleShape))
        }
    }
}
