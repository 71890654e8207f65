package app.map;

import android.content.Context;

import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.Polyline;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public final class OverlayManager implements RideUiState {
   public final Context context;
   public final ArrayList<Polyline> polylines;
   public final ArrayList<Marker> markers;
   public WeakReference viewRef;

   public OverlayManager(Context context) {
      this.context = context;
      this.polylines = new ArrayList<>();
      this.markers = new ArrayList<>();
      S3.k_2.n0(new TabState[]{TabState.TILT_3D, TabState.BUILDINGS_3D, TabState.TRAFFIC});
      new EventLog(this, null);
      s4.a_2 overflow = s4.a_2.SUSPEND;
   }

   /**
    * Every map object is removed before the lists are emptied, so none is left on the map without
    * a reference to remove it later.
    */
   public final void clearOverlays() {
      Iterable<Polyline> polylineList = this.polylines;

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
