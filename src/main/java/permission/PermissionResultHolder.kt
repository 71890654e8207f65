package permission

import kotlinx.coroutines.CompletableDeferred

/**
 * The location permission request in flight: LocationPermissionActivity completes it with whether
 * fine or coarse location was granted, then clears it.
 */
object PermissionResultHolder {
    @Volatile
    var cachedInstance: CompletableDeferred<Boolean>? = null
}
