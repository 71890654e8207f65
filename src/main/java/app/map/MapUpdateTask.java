/*
 * Runnable that redraws the my-location marker at TrackingController's stored last position with
 * this zoom, passing true for all three boolean arguments of updateMyLocationMarker.
 */
package app.map;

import com.amap.api.maps.MapView;

public final class MapUpdateTask implements Runnable {
   public final MapView mapView;
   public final float zoom;

   public MapUpdateTask(MapView mapView, float zoom) {
      this.mapView = mapView;
      this.zoom = zoom;
   }

   @Override
   public final void run() {
      MyLocationMapKt.updateMyLocationMarker(this.mapView, TrackingController.getIcon(), TrackingController.lastLatitude, TrackingController.lastLongitude, this.zoom, true, TrackingController.zoom, true, true);
   }
}
