/*
 * Continuation frame for SuspendCalls.suspendCall. Resuming stores the result, sets the label's
 * sign bit and re-invokes suspendCall with this frame, passing null for both other arguments.
 */
package app.calibration;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.jvm.functions.Function0;
import runtime.SuspendCalls;

public final class SuspendCallContinuation extends ContinuationImpl {
    public Function0 callback; // spilled
    public Object result;
    public int label;

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.label = label | Integer.MIN_VALUE;
        return SuspendCalls.suspendCall(null, null, this);
    }

    public SuspendCallContinuation(Continuation completion) {
        super(completion);
    }
}
