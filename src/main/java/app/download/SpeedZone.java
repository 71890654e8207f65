/*
 * Immutable speed band from fromKmh to toKmh with a packed color, compared by value.
 */
package app.download;

public final class SpeedZone {
    public final float fromKmh;
    public final float toKmh;
    public final long color;

    public SpeedZone(float fromKmh, float toKmh, long color) {
        this.fromKmh = fromKmh;
        this.toKmh = toKmh;
        this.color = color;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SpeedZone)) {
            return false;
        }
        SpeedZone speedZone = (SpeedZone) obj;
        // Float.compare treats NaN as equal to NaN and 0.0 as unequal to -0.0, unlike ==; colors
        // are compared through ColorDefaults.areEqual.
        return Float.compare(this.fromKmh, speedZone.fromKmh) == 0 && Float.compare(this.toKmh, speedZone.toKmh) == 0 && ColorDefaults.areEqual(this.color, speedZone.color);
    }

    public final int hashCode() {
        // Combines both bounds with the usual multiplier of 31, then adds the color's Long hash
        // last.
        int hash = (Float.hashCode(this.fromKmh) * 31 + Float.hashCode(this.toKmh)) * 31;
        return Long.hashCode(this.color) + hash;
    }

    public final String toString() {
        String colorText = ColorDefaults.describe(this.color);
        // The text reads like Zone(fromKmh=30.0, toKmh=40.0, color=...), with the color text from
        // ColorDefaults.describe.
        StringBuilder sb = new StringBuilder("Zone(fromKmh=");
        sb.append(this.fromKmh);
        sb.append(", toKmh=");
        sb.append(this.toKmh);
        sb.append(", color=");
        sb.append(colorText);
        sb.append(")");
        return sb.toString();
    }
}
