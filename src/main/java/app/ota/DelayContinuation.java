package app.ota;

// Continuation state of OtaUpgradeManager.handleResponse.
public final class DelayContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public long savedLong;
    public Object result;
    public int state;
    public final OtaUpgradeManager manager;

    public DelayContinuation(OtaUpgradeManager manager, kotlin.coroutines.Continuation completion) {
        super(completion);
        this.manager = manager;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // Only the sign bit changes, so state 3 reads 0x80000003; handleResponse then runs
        // with null and 0L.
        this.state |= Integer.MIN_VALUE;
        return this.manager.handleResponse(null, 0L, this);
    }
}
