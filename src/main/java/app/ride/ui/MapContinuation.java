package app.ride.ui;

import app.route.StateFlowCollector;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

/**
 * Continuation state machine for StateFlowCollector.emit.
 */
public final class MapContinuation extends ContinuationImpl {

    private static final int MAP_MARKER = Integer.MIN_VALUE;

    /** Result value the continuation was resumed with. */
    public Object result;

    /** Current label for the state machine. */
    public int label;

    /** Collector whose emit call this continuation resumes. */
    public final StateFlowCollector emitter;

    public MapContinuation(StateFlowCollector emitter, Continuation parent) {
        super(parent);
        this.emitter = emitter;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // The sign bit marks this call to emit as a resumption. The label keeps the lower bits, so
        // it must be non-negative before the OR.
        this.label = MAP_MARKER | label;
        return emitter.emit(null, this);
    }
}
