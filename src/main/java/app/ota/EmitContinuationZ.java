/*
 * Keeps a suspended StateFlowCollector.emit call: invokeSuspend records the value it resumes with
 * and calls emit on the same collector with null and this object.
 */
package app.ota;

import app.route.StateFlowCollector;

// Continuation state of StateFlowCollector.emit.
public final class EmitContinuationZ extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public Object result;
    public int state;
    public final StateFlowCollector collector;

    public EmitContinuationZ(StateFlowCollector collector, kotlin.coroutines.Continuation completion) {
        super(completion);
        this.collector = collector;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // Only the sign bit is added, so state 1 becomes 0x80000001 before emit runs again.
        this.state |= Integer.MIN_VALUE;
        return this.collector.emit(null, this);
    }
}
