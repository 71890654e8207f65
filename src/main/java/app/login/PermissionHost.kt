package app.login

import android.content.Context
import location.LocationAvailability

/**
 * What the location and microphone bridge actions need from the app: a context to start the
 * permission and settings screens from, and the location check behind ensureLocationReady.
 */
interface PermissionHost {
    val context: Context

    /**
     * Reports whether a location permission is held and location services are on. When they are
     * off and [openSettingsIfDisabled] is set, first asks the user to turn them on
     * (LocationSettingsActivity, with its guide dialog when [showGuideDialog]).
     */
    suspend fun applyToggles(openSettingsIfDisabled: Boolean, showGuideDialog: Boolean): LocationAvailability
}
