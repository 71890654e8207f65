/*
 * Carries a paused FlowEmitter.emit call: on resumption result gets the value passed in and emit
 * is called again with null and this object.
 */
package app.ota;

import app.ride.ui.FlowEmitter;

// Continuation state of FlowEmitter.emit.
public final class EmitContinuationY extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public Object result;
    public int state;
    public final FlowEmitter emitter;

    public EmitContinuationY(FlowEmitter emitter, kotlin.coroutines.Continuation completion) {
        super(completion);
        this.emitter = emitter;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // Setting the top bit keeps the rest, so state 2 becomes 0x80000002.
        this.state |= Integer.MIN_VALUE;
        return this.emitter.emit(null, this);
    }
}
