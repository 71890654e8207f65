package app.platform

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import app.login.PermissionHost
import com.valvivio.novuto.location.LocationPermissionActivity
import com.valvivio.novuto.location.LocationSettingsActivity
import kotlinx.coroutines.CompletableDeferred
import location.LocationAvailability
import app.ride6.isLocationEnabled
import permission.PermissionResultHolder
import settings.LocationSettingsResultHolder

/**
 * The app's [PermissionHost]: answers from the current permission and location state, and asks
 * the user through LocationPermissionActivity and LocationSettingsActivity, waiting for their
 * result holders. [context] is the application context, so the screens start in a new task.
 */
class LocationPermissionHost(override val context: Context) : PermissionHost {

    fun hasLocationPermission(): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

    /** True at once when held; otherwise asks for fine or coarse location and returns the answer. */
    suspend fun requestLocationPermission(): Boolean {
        if (hasLocationPermission()) return true
        // A newer request replaces an older one, whose caller is cancelled.
        PermissionResultHolder.cachedInstance?.cancel()
        val deferred = CompletableDeferred<Boolean>()
        PermissionResultHolder.cachedInstance = deferred
        context.startActivity(Intent(context, LocationPermissionActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        return deferred.await()
    }

    override suspend fun applyToggles(openSettingsIfDisabled: Boolean, showGuideDialog: Boolean): LocationAvailability {
        var enabled = isLocationEnabled(context)
        if (!enabled && openSettingsIfDisabled) {
            LocationSettingsResultHolder.pendingResult?.cancel()
            val deferred = CompletableDeferred<Boolean>()
            LocationSettingsResultHolder.pendingResult = deferred
            context.startActivity(
                Intent(context, LocationSettingsActivity::class.java)
                    .putExtra(LocationSettingsActivity.EXTRA_SHOW_GUIDE, showGuideDialog)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
            enabled = deferred.await()
        }
        return LocationAvailability(hasLocationPermission(), enabled)
    }
}
