package settings

import kotlinx.coroutines.CompletableDeferred

/**
 * The location-services prompt in flight: LocationSettingsActivity completes it with whether
 * location is enabled once the user is done, then clears it.
 */
object LocationSettingsResultHolder {
    @Volatile
    var pendingResult: CompletableDeferred<Boolean>? = null
}
