/*
 * Holds a paused FlowEmitter.emit call for one emitter: invokeSuspend records the resumed value
 * and calls emit again with null and this object.
 */
package app.ota;

import app.ride.ui.FlowEmitter;

// Continuation state of FlowEmitter.emit.
public final class EmitContinuationW extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public Object result;
    public int state;
    public final FlowEmitter emitter;

    public EmitContinuationW(FlowEmitter emitter, kotlin.coroutines.Continuation completion) {
        super(completion);
        this.emitter = emitter;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // Only the sign bit is added, so state 1 reads 0x80000001 when emit resumes.
        this.state |= Integer.MIN_VALUE;
        return this.emitter.emit(null, this);
    }
}
