package app.ride.ui;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

/**
 * Continuation state machine for FlowEmitter.
 * Used when collecting a flow with a specific collector.
 */
public final class CollectorContinuation extends ContinuationImpl {

    /** Bit that marks the label as resumed. */
    static final int FILTER_MARKER = Integer.MIN_VALUE;

    /** The emitter whose emit call this continuation resumes. */
    public final FlowEmitter emitter;

    /** Result value the continuation was resumed with. */
    public Object result;

    /** State machine current state. */
    public int label;

    public CollectorContinuation(FlowEmitter emitter, Continuation parent) {
        super(parent);
        this.emitter = emitter;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // Setting the sign bit marks this call to emit as a resumption. The label keeps the lower
        // bits, so it must be non-negative before the OR.
        this.label = FILTER_MARKER | label;
        FlowEmitter flowEmitter = emitter;
        return flowEmitter.emit(null, this);
    }
}
