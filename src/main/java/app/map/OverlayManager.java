/*
 * Tracks the polylines and markers added to a map so that clearOverlays can take them all off the
 * map and empty both lists. The map view is held only through a WeakReference that is read and set
 * via the Overlay interface.
 */
package app.map;

import android.content.Context;

import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.Polyline;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public final class OverlayManager implements Overlay {
   public final Context context;
   public final ArrayList<Polyline> polylines;
   public final ArrayList<Marker> markers;
   /**
    * Null until setMapViewRef is called; being weak, it lets the MapView be collected while this
    * manager still exists.
    */
   public WeakReference<com.amap.api.maps.MapView> mapViewRef;

   public OverlayManager(Context context) {
      this.context = context;
      this.polylines = new ArrayList<>();
      this.markers = new ArrayList<>();
      kotlin.collections.CollectionsKt.listOf(new TabState[]{TabState.TILT_3D, TabState.BUILDINGS_3D, TabState.TRAFFIC});
      kotlinx.coroutines.channels.BufferOverflow overflow = kotlinx.coroutines.channels.BufferOverflow.SUSPEND;
   }

   @Override
   public WeakReference<com.amap.api.maps.MapView> getMapViewRef() {
      return this.mapViewRef;
   }

   @Override
   public void setMapViewRef(WeakReference<com.amap.api.maps.MapView> ref) {
      this.mapViewRef = ref;
   }

   @Override
   public final void clearOverlays() {
      Iterable<Polyline> polylineList = this.polylines;

      // remove takes each element off the map; the lists are cleared only after both loops, so
      // neither list changes while it is iterated.
      for (Polyline polyline : polylineList) {
         polyline.remove();
      }

      Iterable<Marker> markerList = this.markers;

      for (Marker marker : markerList) {
         marker.remove();
      }

      this.polylines.clear();
      this.markers.clear();
   }
}
