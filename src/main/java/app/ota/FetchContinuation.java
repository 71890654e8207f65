package app.ota;

// Continuation state of OtaUpgradeManager.isConnectedLocked.
public final class FetchContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public kotlinx.coroutines.sync.Mutex lock;
    public Object result;
    public int state;
    public final OtaUpgradeManager manager;

    public FetchContinuation(OtaUpgradeManager manager, kotlin.coroutines.Continuation completion) {
        super(completion);
        this.manager = manager;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // Sets only the sign bit and keeps the rest, so 1 becomes 0x80000001; then isConnectedLocked
        // runs again.
        this.state |= Integer.MIN_VALUE;
        return this.manager.isConnectedLocked(this);
    }
}
