package bluetooth2;

import kotlin.coroutines.Continuation;

public final class ReadContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public Object result;
    public int state;
    public final RideBleManager owner;

    public ReadContinuation(final RideBleManager owner, final Continuation completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(final Object $result) {
        this.result = $result;
        // Setting the high bit tells acquireLease it is resuming with this frame rather than being called
        // afresh.
        this.state |= Integer.MIN_VALUE;
        return this.owner.acquireLease(this);
    }
}
