/*
 * Runnable that refreshes the my-location marker from the last state stored in TrackingController.
 * The constructor chosen fixes the mode. Mode 0 either restyles the existing marker, when no
 * position is known, or calls updateMyLocationMarker with true as its sixth argument. Mode 1 acts
 * only while cruiseFollow is set and passes false there. Both read TrackingController's shared
 * fields at run time, not when the task is built.
 */
package app.map;

import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.Marker;

public final class MapMarkerTask implements Runnable {
    public final boolean animate;
    public final float zoom;
    public final MapView mapView;
    public final int mode;

    // Constructor for the '0' case (3 arguments)
    public MapMarkerTask(MapView mapView, float zoom, boolean animate) {
        this.mode = 0;
        this.mapView = mapView;
        this.zoom = zoom;
        this.animate = animate;
    }

    // Constructor for the '1' case (2 arguments)
    public MapMarkerTask(MapView mapView, float zoom) {
        this.mode = 1;
        this.mapView = mapView;
        this.zoom = zoom;
        // Because this form always sets animate true, mode 1 always passes true as the last
        // argument to updateMyLocationMarker.
        this.animate = true;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                MapView mapView = this.mapView;
                float zoom = this.zoom;
                boolean animate = this.animate;
                // NaN in either stored coordinate means no position is known yet, so the marker is
                // only restyled in place and not moved.
                if (Double.isNaN(TrackingController.lastLatitude) || Double.isNaN(TrackingController.lastLongitude)) {
                    Marker m = TrackingController.marker;
                    // With no marker yet there is nothing to restyle, and this branch does
                    // nothing.
                    if (m != null) {
                        BitmapDescriptor fallbackIcon = TrackingController.getIcon();
                        // A null icon keeps whatever icon the marker already has.
                        if (fallbackIcon != null) {
                            m.setIcon(fallbackIcon);
                        }
                        float lastBearing = TrackingController.lastBearing;
                        // With animate, the angle is 360 minus the normalized last bearing, passed
                        // through normalizeBearing again; without it, the angle is reset to 0 and
                        // the marker is made non-flat.
                        m.setRotateAngle(animate ? MyLocationMapKt.normalizeBearing(360.0f - MyLocationMapKt.normalizeBearing(lastBearing)) : 0.0f);
                        m.setFlat(animate);
                    }
                } else {
                    MyLocationMapKt.updateMyLocationMarker(
                            mapView,
                            TrackingController.getIcon(),
                            TrackingController.lastLatitude,
                            TrackingController.lastLongitude,
                            zoom,
                            true,
                            TrackingController.zoom,
                            animate,
                            true
                    );
                }
                break;

            case 1:
                MapView mapView1 = this.mapView;
                float zoom1 = this.zoom;
                boolean animate1 = this.animate;
                if (TrackingController.cruiseFollow) {
                    MyLocationMapKt.updateMyLocationMarker(
                            mapView1,
                            TrackingController.getIcon(),
                            TrackingController.lastLatitude,
                            TrackingController.lastLongitude,
                            zoom1,
                            false,
                            TrackingController.zoom,
                            true,
                            animate1
                    );
                }
                break;
        }
    }
}
