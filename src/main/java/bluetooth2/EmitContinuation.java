/*
 * Resumption state for a suspended StateFlowCollector.emit call. On resume it keeps the value,
 * marks itself as resumed and calls emit again with itself as the continuation.
 */
package bluetooth2;

import kotlin.coroutines.Continuation;

import app.route.StateFlowCollector;

public final class EmitContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public Object result;
    public int state;
    public final StateFlowCollector emitter;

    public EmitContinuation(final StateFlowCollector emitter, final Continuation completion) {
        super(completion);
        this.emitter = emitter;
    }

    @Override
    public final Object invokeSuspend(final Object $result) {
        this.result = $result;
        // Sets the sign bit so emit knows it is continuing from this object, not starting a new
        // call.
        this.state |= Integer.MIN_VALUE;
        return this.emitter.emit(null, this);
    }
}
