package app.geo

import app.map.LatLngPoint
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Converts between WGS-84, the datum GPS and the app's stored tracks use, and GCJ-02, the
 * offset datum AMap works in inside mainland China. Points outside China are the same in both
 * and pass through unchanged.
 */
object CoordConverter {
    /**
     * Whether the mileage diagnosis of a route ride is logged again: the first time, on another
     * route, or once the remaining distance moved 100 m or the offset 20 m since [last].
     */
    fun isDeviationLogDue(last: app.navigation.DeviationMark?, pathLength: Int, remain: Int, amapRiddenMeters: Double, gpsOffsetMeters: Double): Boolean =
        last == null || last.pathLength != pathLength || kotlin.math.abs(last.remain - remain) >= 100 ||
            kotlin.math.abs(last.amapRiddenMeters - amapRiddenMeters) >= 100.0 || kotlin.math.abs(last.gpsOffsetMeters - gpsOffsetMeters) >= 20.0

    // Krasovsky 1940 ellipsoid, on which the GCJ-02 offset is computed.
    private const val SEMI_MAJOR_AXIS = 6378245.0
    private const val ECCENTRICITY_SQUARED = 0.00669342162296594323

    @JvmStatic
    fun wgs84ToGcj02(point: LatLngPoint): LatLngPoint {
        if (outOfChina(point.latitude, point.longitude)) return point
        val (dLat, dLng) = offset(point.latitude, point.longitude)
        return LatLngPoint(point.latitude + dLat, point.longitude + dLng)
    }

    /**
     * The offset has no closed inverse; the WGS-84 point is refined until its GCJ-02 image lands
     * on the given point to within about a millimetre.
     */
    @JvmStatic
    fun gcj02ToWgs84(point: LatLngPoint): LatLngPoint {
        if (outOfChina(point.latitude, point.longitude)) return point
        var lat = point.latitude
        var lng = point.longitude
        repeat(10) {
            val (dLat, dLng) = offset(lat, lng)
            val errLat = lat + dLat - point.latitude
            val errLng = lng + dLng - point.longitude
            lat -= errLat
            lng -= errLng
            if (abs(errLat) < 1e-9 && abs(errLng) < 1e-9) return LatLngPoint(lat, lng)
        }
        return LatLngPoint(lat, lng)
    }

    /** AMap (GCJ-02) coordinates, as location and navigation callbacks report them, to WGS-84. */
    @JvmStatic
    fun convert(point: LatLngPoint): LatLngPoint = gcj02ToWgs84(point)

    @JvmStatic
    fun toWgs84(point: LatLngPoint): LatLngPoint = gcj02ToWgs84(point)

    @JvmStatic
    fun fromGaode(point: LatLngPoint): LatLngPoint = gcj02ToWgs84(point)

    /** WGS-84 points, as the app stores them, to the GCJ-02 coordinates an AMap map or route takes. */
    @JvmStatic
    fun toGaode(point: LatLngPoint): LatLngPoint = wgs84ToGcj02(point)

    @JvmStatic
    fun toMapCoord(point: LatLngPoint): LatLngPoint = wgs84ToGcj02(point)

    @JvmStatic
    fun toMapCoordinate(point: LatLngPoint): LatLngPoint = wgs84ToGcj02(point)

    @JvmStatic
    fun outOfChina(lat: Double, lng: Double): Boolean =
        lng < 72.004 || lng > 137.8347 || lat < 0.8293 || lat > 55.8271

    // GCJ-02 minus WGS-84 at a WGS-84 point, in degrees of latitude and longitude.
    private fun offset(lat: Double, lng: Double): Pair<Double, Double> {
        val x = lng - 105.0
        val y = lat - 35.0
        var dLat = transformLat(x, y)
        var dLng = transformLng(x, y)
        val radLat = lat / 180.0 * Math.PI
        var magic = sin(radLat)
        magic = 1 - ECCENTRICITY_SQUARED * magic * magic
        val sqrtMagic = sqrt(magic)
        dLat = (dLat * 180.0) / ((SEMI_MAJOR_AXIS * (1 - ECCENTRICITY_SQUARED)) / (magic * sqrtMagic) * Math.PI)
        dLng = (dLng * 180.0) / (SEMI_MAJOR_AXIS / sqrtMagic * cos(radLat) * Math.PI)
        return dLat to dLng
    }

    private fun transformLat(x: Double, y: Double): Double {
        var ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * sqrt(abs(x))
        ret += (20.0 * sin(6.0 * x * Math.PI) + 20.0 * sin(2.0 * x * Math.PI)) * 2.0 / 3.0
        ret += (20.0 * sin(y * Math.PI) + 40.0 * sin(y / 3.0 * Math.PI)) * 2.0 / 3.0
        ret += (160.0 * sin(y / 12.0 * Math.PI) + 320 * sin(y * Math.PI / 30.0)) * 2.0 / 3.0
        return ret
    }

    private fun transformLng(x: Double, y: Double): Double {
        var ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * sqrt(abs(x))
        ret += (20.0 * sin(6.0 * x * Math.PI) + 20.0 * sin(2.0 * x * Math.PI)) * 2.0 / 3.0
        ret += (20.0 * sin(x * Math.PI) + 40.0 * sin(x / 3.0 * Math.PI)) * 2.0 / 3.0
        ret += (150.0 * sin(x / 12.0 * Math.PI) + 300.0 * sin(x / 30.0 * Math.PI)) * 2.0 / 3.0
        return ret
    }
}
