/*
 * Carries one emitter's paused emit call; on resumption result takes the incoming value and emit
 * is entered again with null and this continuation.
 */
package app.ota;

import app.ride.ui.FlowEmitter;

// Continuation state of FlowEmitter.emit.
public final class EmitContinuationV extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public Object result;
    public int state;
    public final FlowEmitter emitter;

    public EmitContinuationV(FlowEmitter emitter, kotlin.coroutines.Continuation completion) {
        super(completion);
        this.emitter = emitter;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // OR with Integer.MIN_VALUE sets the top bit only, so state 2 turns into 0x80000002.
        this.state |= Integer.MIN_VALUE;
        return this.emitter.emit(null, this);
    }
}
