/*
 * Holds a route preview: the original track, its distance, a duration defaulting to 0, and the
 * start, waypoint and destination points.
 */
package app.ride6

import app.map.GeoPoint
import app.geo.TrackPoint

data class RouteRidePreview(
    val accessPoints: List<Any> = emptyList(),
    val originalTrack: List<TrackPoint>,
    val distanceMeters: Int,
    val durationSecs: Int = 0,
    val start: GeoPoint,
    val waypoints: List<GeoPoint>,
    val destination: GeoPoint
)
