package app.route

import app.map.LatLngPoint

/**
 * Nullable fields are null until known. If origin is null, saving uses destination as the origin.
 */
data class RoutePlanningUiState(
    val origin: LatLngPoint?,
    val originName: String?,
    val destination: LatLngPoint?,
    val destinationName: String?,
    val destinationAddress: String?,
    val routeDistanceMeters: Int?,
    val routeDurationSecs: Int?,
    val isCalculatingRoute: Boolean,
    val isLaunching: Boolean,
    val isNavigating: Boolean,
    /** Set after a ride is saved — triggers navigation to ride detail. */
    val rideSavedId: Long?,
    val error: String?,
)
