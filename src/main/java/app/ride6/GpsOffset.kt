package app.ride6

import app.map.LatLngPoint
import app.navigation.MileageOffsetTracker
import app.navigation.RouteSnapshot

/**
 * Where route guidance took over the ride's positions ([baseLocation], [baseTimestamp]: the
 * origin), the offset of AMap's matched position from the raw fix there, the last position, and
 * the route's mileage ([mileage]). Without an origin the ride counts the map's own fixes.
 */
class GpsOffset {
    var baseLocation: LatLngPoint? = null
    var baseTimestamp: Long? = null
    var latOffset = 0.0
    var lngOffset = 0.0
    var lastLocation: LatLngPoint? = null
    val mileage = MileageOffsetTracker()

    val origin: LatLngPoint? get() = baseLocation

    /** The distance bias in metres for the tracked distance [distanceKm] (MileageOffsetTracker.computeOffset). */
    fun calibrate(distanceKm: Double): Double = mileage.computeOffset(distanceKm * 1000.0)

    internal fun snapshot(): RouteSnapshot = mileage.snapshot()
}
