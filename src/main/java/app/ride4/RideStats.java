/*
 * Immutable snapshot of a ride: speed, distance in metres, elapsed milliseconds, calories, and
 * paused and active flags. It has value equality and a copy helper that replaces only chosen
 * fields.
 */
package app.ride4;

public final class RideStats
{
    public final float speedKmh;

    public final float totalMeters;

    public final long elapsedMs;

    public final float calories;

    public final boolean isPaused;

    public final boolean isActive;

    public RideStats(float speedKmh, float totalMeters, long elapsedMs, float calories, boolean isPaused, boolean isActive)
    {
        this.speedKmh = speedKmh;
        this.totalMeters = totalMeters;
        this.elapsedMs = elapsedMs;
        this.calories = calories;
        this.isPaused = isPaused;
        this.isActive = isActive;
    }

    /**
     * Builds a zeroed, inactive snapshot. If bit 16 is set in mask, the given isPaused is ignored
     * and false is used; for example, (true, 16) gives paused false.
     */
    public RideStats(boolean isPaused, int mask)
    {
        this(0.0F, 0.0F, 0L, 0.0F, (mask & 16) != 0 ? false : isPaused, false);
    }

    /**
     * Each set bit in mask keeps that field from stats and ignores the matching argument. The bits
     * are 1 speed, 2 distance, 4 time, 8 calories, 16 paused and 32 active. For example, mask 3
     * keeps speed and distance and takes the other four fields from the arguments.
     */
    public static RideStats copy(RideStats stats, float speedKmh, float totalMeters, long elapsedMs, float calories, boolean isPaused, boolean isActive, int mask)
    {
        if((mask & 1) != 0)
        {
            speedKmh = stats.speedKmh;
        }

        if((mask & 2) != 0)
        {
            totalMeters = stats.totalMeters;
        }

        if((mask & 4) != 0)
        {
            elapsedMs = stats.elapsedMs;
        }

        if((mask & 8) != 0)
        {
            calories = stats.calories;
        }

        if((mask & 16) != 0)
        {
            isPaused = stats.isPaused;
        }

        if((mask & 32) != 0)
        {
            isActive = stats.isActive;
        }

        // Throws NullPointerException when stats is null, even when mask is 0 and no field was
        // read from it.
        stats.getClass();

        return new RideStats(speedKmh, totalMeters, elapsedMs, calories, isPaused, isActive);
    }

    @Override
    public final boolean equals(Object other)
    {
        if(this == other)
        {
            return true;
        }

        if(!(other instanceof RideStats))
        {
            return false;
        }

        RideStats ride = (RideStats) other;

        float other1 = ride.speedKmh;

        // Float.compare treats NaN as equal to NaN and 0.0 as different from -0.0, which matches
        // Float.hashCode below and keeps equals and hashCode consistent.
        if(Float.compare(this.speedKmh, other1) != 0)
        {
            return false;
        }

        if(Float.compare(this.totalMeters, ride.totalMeters) != 0)
        {
            return false;
        }

        if(this.elapsedMs != ride.elapsedMs)
        {
            return false;
        }

        if(Float.compare(this.calories, ride.calories) != 0)
        {
            return false;
        }

        if(this.isPaused != ride.isPaused)
        {
            return false;
        }

        return this.isActive == ride.isActive;
    }

    @Override
    public final int hashCode()
    {
        int hash = Float.hashCode(this.speedKmh);
        hash = hash * 31 + Float.hashCode(this.totalMeters);
        hash = hash * 31 + Long.hashCode(this.elapsedMs);
        hash = hash * 31 + Float.hashCode(this.calories);
        hash = hash * 31 + Boolean.hashCode(this.isPaused);

        // Combines the six fields in order with the usual multiply-by-31 step, so the same field
        // values always give the same hash.
        return Boolean.hashCode(this.isActive) + hash * 31;
    }

    @Override
    public final String toString()
    {
        return "RideStats(speedKmh=" + this.speedKmh + ", totalMeters=" + this.totalMeters + ", elapsedMs=" + this.elapsedMs + ", calories=" + this.calories + ", isPaused=" + this.isPaused + ", isActive=" + this.isActive + ")";
    }

}
