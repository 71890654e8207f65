/*
 * Android LocationListener that turns each Location fix into a GeoPoint and hands it straight to
 * the stored callback, on whatever thread delivers the fix.
 */
package app.map;

import android.location.Location;
import android.location.LocationListener;

public final class LocationForwarder implements LocationListener {
   public final kotlin.jvm.functions.Function1<GeoPoint, ?> callback;

   public LocationForwarder(kotlin.jvm.functions.Function1<GeoPoint, ?> callback) {
      this.callback = callback;
   }

   @Override
   public final void onLocationChanged(Location location) {
      LatLngPoint point = new LatLngPoint(location.getLatitude(), location.getLongitude());
      double bearing;
      // A missing bearing or speed becomes 0, while a missing altitude or accuracy becomes null,
      // so only the latter two let consumers tell absent from zero.
      if (location.hasBearing()) {
         bearing = (double)location.getBearing();
      } else {
         bearing = (double)0.0F;
      }

      double speed;
      if (location.hasSpeed()) {
         speed = (double)location.getSpeed();
      } else {
         speed = (double)0.0F;
      }

      Double altitude;
      if (location.hasAltitude()) {
         altitude = location.getAltitude();
      } else {
         altitude = null;
      }

      // Bearing is narrowed back to float here; accuracy is boxed to a Float or left null when the
      // fix has none.
      GeoPoint fixPoint = new GeoPoint(point, speed, (float)bearing, altitude, false, location.hasAccuracy() ? location.getAccuracy() : null);
      this.callback.invoke(fixPoint);
   }
}
