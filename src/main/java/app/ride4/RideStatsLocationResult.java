/*
 * Immutable pair of two flags, accepted and isPaused, with value equality and a readable text
 * form.
 */
package app.ride4;

public final class RideStatsLocationResult
{
    public final boolean accepted;

    public final boolean isPaused;

    public RideStatsLocationResult(boolean accepted, boolean isPaused)
    {
        this.accepted = accepted;
        this.isPaused = isPaused;
    }

    @Override
    public final boolean equals(Object other)
    {
        if(this == other)
        {
            return true;
        }

        if(!(other instanceof RideStatsLocationResult))
        {
            return false;
        }

        RideStatsLocationResult result = (RideStatsLocationResult) other;

        boolean other1 = result.accepted;

        if(this.accepted != other1)
        {
            return false;
        }

        // Two results are equal only when both flags match.
        return this.isPaused == result.isPaused;
    }

    @Override
    public final int hashCode()
    {
        // Combined as 31 times the hash of accepted plus the hash of isPaused. Boolean.hashCode
        // gives 1231 for true and 1237 for false, so swapping the two flags changes the hash.
        int hash = Boolean.hashCode(this.accepted) * 31;

        return Boolean.hashCode(this.isPaused) + hash;
    }

    @Override
    public final String toString()
    {
        return "RideStatsLocationResult(accepted=" + this.accepted + ", isPaused=" + this.isPaused + ")";
    }

}
