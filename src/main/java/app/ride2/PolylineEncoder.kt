package app.ride2

import app.map.GeoPoint
import com.valvivio.novuto.core.data.telemetry.RideTrackPolylineBuilder

object PolylineEncoder {
    /**
     * Only latitude and longitude reach the builder; a null result becomes an empty string.
     */
    fun buildPolyline(
        retentionPoints: Int,
        maxPolylineVertices: Int,
        samples: List<GeoPoint>
    ): String = RideTrackPolylineBuilder.build(
        samples = samples.map { RideTrackPolylineBuilder.Point(it.position.latitude, it.position.longitude) },
        retentionPoints = retentionPoints,
        maxPolylineVertices = maxPolylineVertices
    ).orEmpty()
}
