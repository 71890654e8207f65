/*
 * Groups distances to start and track, along-track meters, nearest point and segment index.
 */
package app.navigation

import app.map.LatLngPoint

internal data class RouteTrackProgress(
    val distanceToStartMeters: Double,
    val distanceToTrackMeters: Double,
    val alongTrackMeters: Double,
    val nearestPoint: LatLngPoint,
    val segmentIndex: Int,
)
