/*
 * Value pair of two flags, location permission granted and location enabled, with equality,
 * hashing and text over both.
 */
package location;

public final class LocationAvailability {
    public final boolean locationEnabled;
    public final boolean permissionGranted;

    /**
     * The constructor takes permissionGranted first, the reverse of the field declaration order.
     */
    public LocationAvailability(boolean permissionGranted, boolean locationEnabled) {
        this.permissionGranted = permissionGranted;
        this.locationEnabled = locationEnabled;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof LocationAvailability)) return false;
        LocationAvailability locationAvailability = (LocationAvailability) other;
        if (this.permissionGranted != locationAvailability.permissionGranted) return false;
        return this.locationEnabled == locationAvailability.locationEnabled;
    }

    @Override
    public final int hashCode() {
        // Boolean.hashCode gives 1231 for true and 1237 for false, so (true, false) hashes to 1231
        // * 31 + 1237 = 39398.
        return Boolean.hashCode(this.permissionGranted) * 31 + Boolean.hashCode(this.locationEnabled);
    }

    @Override
    public final String toString() {
        return "LocationAvailability(permissionGranted=" + this.permissionGranted + ", locationEnabled=" + this.locationEnabled + ")";
    }
}
