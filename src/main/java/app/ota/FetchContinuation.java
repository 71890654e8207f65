package app.ota;

// Continuation state of OtaUpgradeManager.awaitOtaReply.
public final class FetchContinuation extends X3.c_2 {
    public z4.f_2 lock;
    public Object result;
    public int state;
    public final OtaUpgradeManager manager;

    public FetchContinuation(OtaUpgradeManager manager, V3.c_2 completion) {
        super(completion);
        this.manager = manager;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // Sets only the sign bit and keeps the rest, so 1 becomes 0x80000001; then awaitOtaReply
        // runs again.
        this.state |= Integer.MIN_VALUE;
        return this.manager.awaitOtaReply(this);
    }
}
