package app.login

import app.bridge2.BridgeResult
import location.LocationAvailability

/**
 * This copies the availability returned by applyToggles into a BridgeResult of permission granted
 * and location enabled.
 */
suspend fun <T : PermissionHost> T.ToggleContinuation(firstToggle: Boolean, secondToggle: Boolean): BridgeResult {
    val availability : LocationAvailability = applyToggles(firstToggle, secondToggle)
    return BridgeResult(availability.permissionGranted, availability.locationEnabled)
}
