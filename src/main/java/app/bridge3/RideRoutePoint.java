/*
 * Serializable pair of latitude and longitude with value equality.
 */
package app.bridge3;

import java.io.Serializable;

public final class RideRoutePoint implements Serializable {
    public final double lat;
    public final double lng;

    public RideRoutePoint(double lat, double lng) {
        this.lat = lat;
        this.lng = lng;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (!(o instanceof RideRoutePoint)) {
            return false;
        } else {
            RideRoutePoint other = (RideRoutePoint) o;
            // Unlike ==, Double.compare treats two NaN values as equal and 0.0 as different from
            // -0.0, which keeps equals in line with Double.hashCode.
            if (Double.compare(this.lat, other.lat) != 0) {
                return false;
            } else {
                return Double.compare(this.lng, other.lng) == 0;
            }
        }
    }

    @Override
    public final int hashCode() {
        // Combines the two hashes as 31*h(lat)+h(lng), so swapped coordinates usually hash
        // differently.
        return Double.hashCode(this.lat) * 31 + Double.hashCode(this.lng);
    }

    @Override
    public final String toString() {
        return "RideRoutePoint(lat=" + this.lat + ", lng=" + this.lng + ")";
    }
}
