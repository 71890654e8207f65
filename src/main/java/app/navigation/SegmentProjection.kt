/*
 * Holds a projected point with its along and distance values in meters.
 */
package app.navigation

import app.map.LatLngPoint

internal data class SegmentProjection(
    val point: LatLngPoint,
    val alongMeters: Double,
    val distanceMeters: Double,
)
