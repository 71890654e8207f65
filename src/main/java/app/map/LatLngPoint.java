/*
 * Immutable latitude and longitude pair with value equality, built from Location fixes in degrees.
 */
package app.map;

public final class LatLngPoint {
   public final double latitude;
   public final double longitude;

   public LatLngPoint(double latitude, double longitude) {
      this.latitude = latitude;
      this.longitude = longitude;
   }

   @Override
   public boolean equals(Object other) {
      if (this == other) {
         return true;
      } else {
         if (!(other instanceof LatLngPoint point)) {
            return false;
         } else {
            // Double.compare rather than == makes NaN equal to NaN and 0.0 differ from -0.0, which
            // keeps equals consistent with Double.hashCode.
            if (Double.compare(this.latitude, point.latitude) != 0) {
               return false;
            } else if (Double.compare(this.longitude, point.longitude) != 0) {
               return false;
            } else {
               return true;
            }
         }
      }
   }

   @Override
   public int hashCode() {
      // Latitude is multiplied by 31 before adding longitude, so swapped coordinates usually hash
      // differently.
      return Double.hashCode(this.longitude) + Double.hashCode(this.latitude) * 31;
   }

   @Override
   public String toString() {
      return "LatLng(lat=" + this.latitude + ", lng=" + this.longitude + ")";
   }
}
