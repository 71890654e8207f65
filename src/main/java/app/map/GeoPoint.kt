package app.map

/**
 * A WGS-84 point with the fix data that came with it. Track code builds it from a bare latitude and
 * longitude; location code adds speed (m/s), bearing (degrees), altitude, whether the fix is a
 * usable GPS one and its accuracy radius in metres when known.
 */
data class GeoPoint(
    val point: LatLngPoint,
    val speed: Double = 0.0,
    val bearing: Float = 0f,
    val altitude: Double? = null,
    val isGps: Boolean = false,
    val accuracy: Float? = null,
) {
    constructor(lat: Double, lng: Double) : this(LatLngPoint(lat, lng))

    /** The form Java callers use, without accuracy. */
    constructor(point: LatLngPoint, speed: Double, bearing: Float, altitude: Double?, isGps: Boolean) :
        this(point, speed, bearing, altitude, isGps, null)

    val position: LatLngPoint get() = point
    val lat: Double get() = point.latitude
    val lng: Double get() = point.longitude
    val latitude: Double get() = point.latitude
    val longitude: Double get() = point.longitude
    val speedMps: Double get() = speed
    val bearingDeg: Float get() = bearing
    val accurateFix: Boolean get() = isGps
}
