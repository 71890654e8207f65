package app.bridge3

import java.io.Serializable

/**
 * A ride route handed from the page (nav.toRide) to the free-ride screen through the back stack's
 * SavedStateHandle, hence Serializable. A bound route (routeKind "featured" or "user" with its
 * routeId) starts and ends at its first and last path points.
 */
data class RideRouteNavigation(
    val routeName: String?,
    val startLat: Double,
    val startLng: Double,
    val endLat: Double,
    val endLng: Double,
    val pathPoints: List<RideRoutePoint>,
    val waypoints: List<RideRoutePoint>,
    val routeKind: String?,
    val routeId: Long?,
) : Serializable
