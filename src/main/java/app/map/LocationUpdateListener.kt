/*
 * Turns each AMap location callback into a signal status and, for good fixes, a map update. Every
 * callback first dispatches a GpsSignalStatus through TrackingController, and failed or invalid
 * fixes stop there. A valid fix is passed through CoordConverter.toWgs84 into a GeoPoint. The
 * heading is then chosen from TrackingController's shared bearing fields, and the raw coordinates
 * are stored as the last position. The point goes straight to dispatchLocation when no map view is
 * registered, otherwise into a MapTargetTask posted to that view.
 */
package app.map

import app.geo.CoordConverter
import app.util.MiscUtils
import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationListener

class LocationUpdateListener(val zoom : Float) : AMapLocationListener {
    override fun onLocationChanged(location : AMapLocation?) {
        // A null location or a nonzero errorCode yields only an Unavailable status; no point is
        // sent and no shared field changes.
        if (location == null || location.errorCode != 0) {
            logDebug("onLocationChanged error=${location?.errorCode} info=${location?.errorInfo}")
            TrackingController.dispatchStatus(
                GpsSignalStatus(
                    GpsSignalLevel.Unavailable
                )
            )
            return
        }

        val satellites = location.satellites
        val accuracy = location.accuracy
        val signalStrength = accuracy.takeIf { it > 0f }
        // locationType 1 counts as a satellite fix; gpsAccuracyStatus 0 maps to Weak, 1 to Strong
        // and anything else to Searching.
        val status = if (location.locationType != 1) {
            GpsSignalStatus(GpsSignalLevel.Network, satellites, signalStrength)
        } else {
            val level = when (location.gpsAccuracyStatus) {
                0 -> GpsSignalLevel.Weak
                1 -> GpsSignalLevel.Strong
                else -> GpsSignalLevel.Searching
            }
            GpsSignalStatus(level, satellites, signalStrength)
        }
        TrackingController.dispatchStatus(status)

        val lat = location.latitude
        val lng = location.longitude
        val speed = location.speed.toDouble()
        val altitude = location.altitude.takeIf { it != 0.0 }
        // gpsUsable needs a type-1 fix, a gpsAccuracyStatus other than 0 and an accuracy in (0,
        // 25]: accuracy 12 passes, while 30 or 0 fails.
        val gpsUsable = location.locationType == 1 &&
                location.gpsAccuracyStatus != 0 &&
                location.accuracy.let { it > 0f && it <= 25f }
        val wgsPoint = CoordConverter.toWgs84(LatLngPoint(lat, lng))

        val gpsPoint = GeoPoint(
            point = wgsPoint,
            speed = speed,
            bearing = 0f,
            altitude = altitude,
            isGps = gpsUsable,
            // AMap gives 0 when it has no accuracy for the fix.
            accuracy = location.accuracy.takeIf { it > 0f },
        )

        if (!MiscUtils.isValidLatLng(gpsPoint)) {
            logDebug("drop unusable location lat=$lat lng=$lng")
            return
        }

        val gpsBearing = location.bearing
        val moving = location.speed >= 1f
        // The stored bearing changes only while speed is at least 1, the reported bearing is
        // nonzero, or there is no fix yet, so a still device reporting 0 keeps its heading.
        if (moving || gpsBearing != 0f || !TrackingController.hasFix) TrackingController.bearing = gpsBearing
        val prevBearing = TrackingController.lastBearing
        val currentBearing = TrackingController.bearing
        val targetBearing = TrackingController.cachedZoom?.normalizeBearing()
            ?: if (moving) currentBearing.normalizeBearing()
            else prevBearing.normalizeBearing()
        // These keep the raw AMap coordinates, not the converted ones in point; start and
        // setCruiseFollowMode use them to re-center the map.
        TrackingController.lastLatitude = lat
        TrackingController.lastLongitude = lng

        val cruiseFollow = TrackingController.cruiseFollow
        val point = (gpsPoint.copy(bearing = targetBearing))
        val map = TrackingController.mapView
        if (map == null) {
            TrackingController.lastBearing = targetBearing
            TrackingController.dispatchLocation(point)
            return
        }

        MapTargetTask(lat, lng, targetBearing, prevBearing, cruiseFollow, point, map, zoom).also(map::post)
    }
}
