/*
 * Route outcome: distance in meters, duration in seconds, and ordered path points.
 */
package app.map

data class RouteResult(
    val distanceMeters: Int,
    val durationSecs: Int,
    val points: List<LatLngPoint>,
)
