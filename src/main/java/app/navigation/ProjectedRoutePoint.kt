/*
 * Pairs a route point with a distance in meters, as one value.
 */
package app.navigation

import app.map.LatLngPoint

internal data class ProjectedRoutePoint(
    val point: LatLngPoint,
    val distanceMeters: Double,
)
