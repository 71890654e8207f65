/*
 * Runnable that moves the my-location marker to a new target unless the visible marker already
 * lies within a small distance and angle of it. On both paths the request GeoPoint is then passed
 * to TrackingController.dispatchLocation. The closeness check needs a marker that exists and is
 * visible, and an earlier fix; otherwise the marker is always updated.
 */
package app.map;

import com.amap.api.maps.MapView;
import com.amap.api.maps.model.Marker;

public final class MapTargetTask implements Runnable {
    public final boolean useShortThreshold;
    public final MapView mapView;
    public final float zoom;
    public final double targetLatitude;
    public final double targetLongitude;
    public final float targetBearing;
    public final float targetTilt;
    public final GeoPoint request;

    public MapTargetTask(double targetLatitude, double targetLongitude, float targetBearing, float targetTilt, boolean useShortThreshold, GeoPoint request, MapView mapView, float zoom) {
        this.targetLatitude = targetLatitude;
        this.targetLongitude = targetLongitude;
        this.targetBearing = targetBearing;
        this.targetTilt = targetTilt;
        this.useShortThreshold = useShortThreshold;
        this.request = request;
        this.mapView = mapView;
        this.zoom = zoom;
    }

    @Override
    public final void run() {
        double latitude = this.targetLatitude;
        double longitude = this.targetLongitude;
        float bearing = this.targetBearing;
        float tilt = this.targetTilt;
        boolean shortThreshold = this.useShortThreshold;
        GeoPoint request = this.request;
        MapView mapView = this.mapView;
        float zoom = this.zoom;

        boolean noFix = !TrackingController.hasFix;
        Marker marker = TrackingController.marker;

        // With no marker, a hidden marker or no fix yet, the check is skipped and the code falls
        // through to the update.
        if (marker != null && marker.isVisible() && !noFix) {
            double lat1 = marker.getPosition().latitude;
            double lng1 = marker.getPosition().longitude;

            // Step 1: Compute differences in latitude and longitude (in radians)
            double deltaLat = Math.toRadians(latitude - lat1);
            double deltaLon = Math.toRadians(longitude - lng1);

            // Step 2: Standard Haversine mathematical formula
            double sinDeltaLatHalf = Math.sin(deltaLat / 2);
            double a1 = sinDeltaLatHalf * Math.sin(deltaLat / 2);

            double latRad1 = Math.toRadians(lat1);
            double latRad2 = Math.toRadians(latitude);

            double cosLat1 = Math.cos(latRad1);
            double cosLat2 = Math.cos(latRad2);

            double sinDeltaLonHalf = Math.sin(deltaLon / 2);
            double a2 = cosLat1 * cosLat2 * sinDeltaLonHalf * sinDeltaLonHalf;

            double haversine = a1 + a2;

            double sqrt1 = Math.sqrt(haversine);
            double sqrt2 = Math.sqrt(1 - haversine);
            // 6371000 is the mean Earth radius in metres, so distance is the great-circle distance
            // in metres; for example, a latitude change of 0.00001 degrees gives about 1.1 m.
            double distance = 2 * 6371000 * Math.atan2(sqrt1, sqrt2);

            float normalizedBearing = MyLocationMapKt.normalizeBearing(bearing);
            float normalizedTilt = MyLocationMapKt.normalizeBearing(tilt);
            // Taking the minimum with 360 minus the difference gives the shorter way round:
            // normalized values 350 and 10 differ by 340, so minAngleDiff is 20.
            float angleDiff = Math.abs(normalizedBearing - normalizedTilt);
            float minAngleDiff = Math.min(angleDiff, 360.0f - angleDiff);

            // Short thresholds are 1.5 m and 3 degrees, otherwise 3 m and 5 degrees. Both limits
            // must be strictly undercut to skip the update.
            float distanceThreshold = shortThreshold ? 1.5F : 3.0F;
            float angleThreshold = shortThreshold ? 3.0F : 5.0F;

            if (distance < distanceThreshold && minAngleDiff < angleThreshold) {
                // The early return still dispatches the request, so dispatch happens whether or
                // not the map is touched.
                TrackingController.dispatchLocation(request);
                return;
            }
        }

        // lastBearing is stored before the update and is kept even if the update fails.
        TrackingController.lastBearing = bearing;
        // noFix goes in as the sixth argument, so it is true only until a successful update sets
        // hasFix.
        boolean updated = MyLocationMapKt.updateMyLocationMarker(mapView, TrackingController.getIcon(), latitude, longitude, bearing, noFix, zoom, shortThreshold, true);

        if (updated) {
            TrackingController.hasFix = true;
        }

        TrackingController.dispatchLocation(request);
    }
}
