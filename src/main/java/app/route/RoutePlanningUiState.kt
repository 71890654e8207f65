/*
 * Immutable state for route planning and ride navigation, with every field defaulting to null or
 * false; saveRide replaces it on its state flow through copy.
 */
package app.route

import app.map.LatLngPoint

data class RoutePlanningUiState(
    val origin: LatLngPoint? = null,
    val originName: String? = null,
    val destination: LatLngPoint? = null,
    val destinationName: String? = null,
    val destinationAddress: String? = null,
    val routeDistanceMeters: Int? = null,
    val routeDurationSecs: Int? = null,
    val isCalculatingRoute: Boolean = false,
    val isLaunching: Boolean = false,
    val isNavigating: Boolean = false,
    /** Set after a ride is saved — triggers navigation to ride detail. */
    val rideSavedId: Long? = null,
    val error: String? = null,
)
