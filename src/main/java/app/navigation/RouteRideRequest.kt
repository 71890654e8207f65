/*
 * Describes a ride to navigate, with every coordinate range-checked at construction.
 */
package app.navigation

import app.map.LatLngPoint
import java.io.Serializable

data class RouteRideRequest(
    val routeName: String?,
    val startLat: Double,
    val startLng: Double,
    val endLat: Double,
    val endLng: Double,
    val pathPoints: List<LatLngPoint>,
    val waypoints: List<LatLngPoint>,
    val routeKind: String?,
    val routeId: Long?,
) : Serializable {
    /**
     * A bad coordinate throws IllegalArgumentException; Java deserialization skips this check, as
     * it runs no constructor.
     */
    init {
        require(startLat in -90.0..90.0 && endLat in -90.0..90.0) { "latitude out of range" }
        require(startLng in -180.0..180.0 && endLng in -180.0..180.0) { "longitude out of range" }
        require((pathPoints + waypoints).all { point ->
            point.latitude in -90.0..90.0 && point.longitude in -180.0..180.0
        }) { "route point out of range" }
    }

    /**
     * A path with fewer than two points, e.g. one, falls back to start and end.
     */
    val routePoints: List<LatLngPoint>
        get() = pathPoints.takeIf { it.size >= 2 }
            ?: listOf(
                LatLngPoint(startLat, startLng),
                LatLngPoint(endLat, endLng),
            )
}
