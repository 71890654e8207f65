/*
 * Keeps a suspended emit call on one FlowEmitter; invokeSuspend puts the incoming value in result
 * and reenters emit with null and this continuation.
 */
package app.ota;

import app.ride.ui.FlowEmitter;

// Continuation state of FlowEmitter.emit.
public final class EmitContinuationX extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public Object result;
    public int state;
    public final FlowEmitter emitter;

    public EmitContinuationX(FlowEmitter emitter, kotlin.coroutines.Continuation completion) {
        super(completion);
        this.emitter = emitter;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // The sign bit is set while the low bits stay, so state 3 reads 0x80000003.
        this.state |= Integer.MIN_VALUE;
        return this.emitter.emit(null, this);
    }
}
