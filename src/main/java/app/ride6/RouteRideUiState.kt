/*
 * Immutable state of the route-ride card. The aliases expose the same fields under other names:
 * state and phase both mirror mode, and statusText mirrors error rather than guidance.
 */
package app.ride6

import android.graphics.Bitmap
import app.navigation.RouteAnchorState
import app.map.GeoPoint

data class RouteRideUiState(
    val mode: GpsState,
    val preview: RouteRidePreview? = null,
    val guidance: String? = null,
    val maneuver: RouteAnchorState = RouteAnchorState.NONE,
    val maneuverIcon: Bitmap? = null,
    val error: String? = null,
    val navigationPath: List<GeoPoint> = emptyList(),
) {
    // The riding screen reads the card under these names.
    val state: GpsState get() = mode
    val phase: GpsState get() = mode
    val route: RouteRidePreview? get() = preview
    val instruction: String? get() = guidance
    val statusText: String? get() = error
}
