/*
 * Runnable that moves the my-location marker to a given position, bearing and tilt. It marks
 * TrackingController as having a fix once updateMyLocationMarker reports success.
 */
package app.map;

import com.amap.api.maps.MapView;

public final class MapMoveTask implements Runnable {
    public final double latitude;
    public final double longitude;
    public final float bearing;
    public final float tilt;
    public final boolean instant;
    public final MapView mapView;
    public final boolean force;

    public MapMoveTask(MapView mapView, double latitude, double longitude, float bearing, float tilt, boolean instant) {
        this.mapView = mapView;
        this.latitude = latitude;
        this.longitude = longitude;
        this.bearing = bearing;
        this.tilt = tilt;
        this.instant = instant;
        // force is always true, so moveCamera in run is always true whatever hasFix holds.
        this.force = true;
    }

    @Override
    public final void run() {
        boolean force = this.force;
        MapView mapView = this.mapView;
        double latitude = this.latitude;
        double longitude = this.longitude;
        float bearing = this.bearing;
        float tilt = this.tilt;
        boolean instant = this.instant;

        boolean moveCamera = force || !TrackingController.hasFix;

        if (MyLocationMapKt.updateMyLocationMarker(mapView, TrackingController.getIcon(), latitude, longitude, bearing, moveCamera, tilt, instant, true)) {
            // hasFix is set only on a true return; a false return leaves it as it was.
            TrackingController.hasFix = true;
        }
    }
}
