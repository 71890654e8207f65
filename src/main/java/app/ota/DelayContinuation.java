package app.ota;

// Continuation state of OtaUpgradeManager.awaitHandshakeLocked.
public final class DelayContinuation extends X3.c_2 {
    public long savedLong;
    public Object result;
    public int state;
    public final OtaUpgradeManager manager;

    public DelayContinuation(OtaUpgradeManager manager, V3.c_2 completion) {
        super(completion);
        this.manager = manager;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // Only the sign bit changes, so state 3 reads 0x80000003; awaitHandshakeLocked then runs
        // with null and 0L.
        this.state |= Integer.MIN_VALUE;
        return this.manager.awaitHandshakeLocked(null, 0L, this);
    }
}
