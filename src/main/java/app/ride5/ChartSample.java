/*
 * Immutable timestamped float sample with value equality: equals compares atMs exactly and value
 * through Float.compare, so NaN equals NaN while 0.0f and -0.0f differ, and hashCode mixes the
 * same two fields.
 */
package app.ride5;

public final class ChartSample {
    public final long atMs;
    public final float value;

    public ChartSample(long atMs, float value) {
        this.atMs = atMs;
        this.value = value;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof ChartSample)) return false;
        ChartSample that = (ChartSample) other;
        return this.atMs == that.atMs && Float.compare(this.value, that.value) == 0;
    }

    @Override
    public final int hashCode() {
        return Float.hashCode(this.value) + (Long.hashCode(this.atMs) * 31);
    }

    @Override
    public final String toString() {
        return "ChartSample(atMs=" + this.atMs + ", value=" + this.value + ")";
    }
}
