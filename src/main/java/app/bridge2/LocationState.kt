package app.bridge2

/**
 * What the location bridge reports: whether the app holds a location permission and whether the
 * device's location service is on.
 */
data class LocationState(
    val permissionGranted: Boolean,
    val locationEnabled: Boolean,
) {
    /** Location can only be read with both the permission and the service. */
    val isReady: Boolean
        get() = permissionGranted && locationEnabled
}
