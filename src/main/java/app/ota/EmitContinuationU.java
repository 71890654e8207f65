/*
 * Keeps a suspended FlowEmitter.emit call: invokeSuspend saves the value it resumes with in
 * result, then calls emit on the same emitter with null and this object.
 */
package app.ota;

import app.ride.ui.FlowEmitter;

// Continuation state of FlowEmitter.emit.
public final class EmitContinuationU extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public Object result;
    public int state;
    public final FlowEmitter emitter;

    public EmitContinuationU(FlowEmitter emitter, kotlin.coroutines.Continuation completion) {
        super(completion);
        this.emitter = emitter;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // The low bits of state survive, so 1 becomes 0x80000001 before emit runs.
        this.state |= Integer.MIN_VALUE;
        return this.emitter.emit(null, this);
    }
}
