package app.login

import app.bridge2.LocationState
import location.LocationAvailability

/**
 * This copies the availability returned by applyToggles into a LocationState of permission granted
 * and location enabled.
 */
suspend fun <T : PermissionHost> T.ToggleContinuation(firstToggle: Boolean, secondToggle: Boolean): LocationState {
    val availability : LocationAvailability = applyToggles(firstToggle, secondToggle)
    return LocationState(availability.permissionGranted, availability.locationEnabled)
}
