package app.calibration;

/** Consecutive moving/still frame counts with their limits. */
public final class RetryCounter {
    public int movingCount = 0;
    public int stillCount = 0;
    /**
     * These are the consecutive-frame counts at which a frame becomes unstable: 2 moving frames or
     * 3 still frames.
     */
    public final int movingLimit = 2;
    public final int stillLimit = 3;
}
