package app.ride5;

/**
 * RideTracker's cadence filter: the last cadence passed on, and whether a sharp drop is being held
 * back for one reading.
 */
public final class HoldState {
    public Object previous;
    public boolean held;
}
