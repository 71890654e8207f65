/*
 * Keeps a suspended FilteringCollector.emit call: invokeSuspend saves the resumed value in result
 * and calls emit on the same collector with null and this object.
 */
package app.ota;

// Continuation state of FilteringCollector.emit.
public final class ThrottleEmitContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public Object result;
    public int state;
    public final FilteringCollector collector;

    public ThrottleEmitContinuation(FilteringCollector collector, kotlin.coroutines.Continuation completion) {
        super(completion);
        this.collector = collector;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // Only the top bit changes, so state 1 becomes 0x80000001 before emit runs.
        this.state |= Integer.MIN_VALUE;
        return this.collector.emit(null, this);
    }
}
