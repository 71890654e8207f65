/*
 * Holds the suspended state of MediaActionHandler.handle, so that resuming calls handle again with
 * this frame.
 */
package app.imagepicker;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class HandleContinuation extends ContinuationImpl {
    public final MediaActionHandler handler;
    public int label;
    public Object result;

    public HandleContinuation(MediaActionHandler mediaActionHandler, Continuation continuation) {
        super(continuation);
        this.handler = mediaActionHandler;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // The sign bit of label marks a resumption; handle receives null for both arguments.
        this.label |= Integer.MIN_VALUE;
        return this.handler.handle(null, null, this);
    }
}
