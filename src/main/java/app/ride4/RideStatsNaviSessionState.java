/*
 * Immutable wrapper around one session id, with value equality and a readable text form.
 */
package app.ride4;

public final class RideStatsNaviSessionState
{
    public final long currentSessionId;

    public RideStatsNaviSessionState(long sessionId)
    {
        this.currentSessionId = sessionId;
    }

    @Override
    public final boolean equals(Object other)
    {
        if(this == other)
        {
            return true;
        }

        if(!(other instanceof RideStatsNaviSessionState))
        {
            return false;
        }

        RideStatsNaviSessionState sessionState = (RideStatsNaviSessionState) other;

        long other1 = sessionState.currentSessionId;

        // Equal exactly when the ids are equal. Long.hashCode folds the high and low 32 bits
        // together, so equal ids give equal hashes.
        return this.currentSessionId == other1;
    }

    @Override
    public final int hashCode()
    {
        return Long.hashCode(this.currentSessionId);
    }

    @Override
    public final String toString()
    {
        return "RideStatsNaviSessionState(currentSessionId=" + this.currentSessionId + ")";
    }

}
