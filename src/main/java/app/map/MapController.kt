package app.map

import com.amap.api.maps.model.BitmapDescriptor

/** Draws route lines and markers on the ride map; points are WGS-84. */
interface MapController {
    fun addPolyline(points: List<LatLngPoint>, width: Float, color: Int): String

    fun addMarker(latLng: LatLngPoint, mode: MapMode): String

    fun createMarkerIcon(eps: RouteEndpointMarkerStyle): BitmapDescriptor

    fun removePolyline(id: String)

    fun removeMarker(id: String)

    fun moveCameraTo(latLng: LatLngPoint)

    fun setHeading(degrees: Float?)

    fun zoomToFitAll()

    /** Shows the marker's title over it. */
    fun selectAnnotation(id: String)
}
