package app.calibration;

import continuations.ContinuationRef;
import functional.Thunk;
import runtime.SuspendCalls;
import suspending.ContinuationBase;

public final class SuspendCallContinuation extends ContinuationBase {
    public Thunk callback; // spilled
    public Object result;
    public int label;

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.label = label | Integer.MIN_VALUE;
        // Resumes suspendCall with null for both leading arguments and this continuation.
        return SuspendCalls.suspendCall(null, null, this);
    }

    public SuspendCallContinuation(ContinuationRef completion) {
        super(completion);
    }
}
