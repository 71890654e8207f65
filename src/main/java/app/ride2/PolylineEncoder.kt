/*
 * Converts map samples to latitude and longitude points and passes them, with distance and
 * duration, to RideTrackPolylineBuilder, returning an empty string when the builder returns null.
 */
package app.ride2

import app.map.GeoPoint
import com.valvivio.novuto.core.data.telemetry.RideTrackPolylineBuilder

object PolylineEncoder {
    fun buildPolyline(
        distanceMeters: Int,
        durationSeconds: Int,
        samples: List<GeoPoint>
    ): String = RideTrackPolylineBuilder.build(
        points = samples.map { RideTrackPolylineBuilder.Point(it.position.latitude, it.position.longitude) },
        distanceMeters = distanceMeters,
        durationSeconds = durationSeconds
    ).orEmpty()
}
