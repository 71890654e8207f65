/*
 * Immutable snapshot of a ride's start time, pause totals and track points.
 */
package app.ride2

import app.map.GeoPoint

data class RideSessionPresentation(
	val startTime: Long,
	val pausedDurationMs: Long,
	val pausedAtMs: Long?,
	val trackPoints: List<GeoPoint>
)
