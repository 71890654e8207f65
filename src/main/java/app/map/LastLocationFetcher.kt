/*
 * Bridges the platform LocationManager into a coroutine producer channel of GeoPoint values. It
 * first checks location permission and which of the GPS and network providers are enabled, then
 * sends any cached fixes, then registers one forwarder that sends live updates on the main looper.
 * A null element means there is no permission or no enabled provider. In every path the function
 * suspends until the consumer closes the channel.
 */
package app.map

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Looper
import androidx.core.content.ContextCompat
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose

// Sends the last known fix of every enabled provider, then streams updates until the channel is closed.
internal suspend fun fetchLastLocation(context: Context, callback: ProducerScope<GeoPoint?>) {
    val hasFine = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
    val hasCoarse = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
    // Either fine or coarse permission is enough to continue.
    if (!hasFine && !hasCoarse) {
        callback.trySend(null)
        // The function waits for the consumer to close the channel instead of returning right
        // after the null.
        callback.awaitClose { }
        return
    }
    val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    val observer = LocationForwarder { fix -> callback.trySend(fix) }
    val providers = mutableListOf<String>()
    if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) providers.add(LocationManager.GPS_PROVIDER)
    if (manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) providers.add(LocationManager.NETWORK_PROVIDER)
    if (providers.isEmpty()) {
        callback.trySend(null)
        callback.awaitClose { }
        return
    }
    for (provider in providers) {
        val loc = manager.getLastKnownLocation(provider)
        if (loc != null) {
            // A missing speed or bearing becomes 0, and a missing altitude or accuracy becomes
            // null.
            callback.trySend(GeoPoint(LatLngPoint(loc.getLatitude(), loc.getLongitude()), if (loc.hasSpeed()) loc.getSpeed().toDouble() else 0.0, if (loc.hasBearing()) loc.getBearing() else 0.0f, if (loc.hasAltitude()) loc.getAltitude() else null, false, if (loc.hasAccuracy()) loc.getAccuracy() else null))
        }
    }
    for (provider in providers) {
        // Updates arrive at most about once per second (1000 ms) with no minimum distance, and
        // callbacks run on the main thread.
        manager.requestLocationUpdates(provider, 1000L, 0.0f, observer, Looper.getMainLooper())
    }
    val unregister: () -> Unit = {
        manager.removeUpdates(observer)
        Unit
    }
    // Both providers share one observer, so a single removeUpdates call on close unregisters all
    // of them.
    callback.awaitClose(unregister)
}
