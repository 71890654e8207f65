/*
 * Resume state for AppBridgeHandler.handle. It stores the result and label that handle reads, and
 * on resumption it re-enters handle with this continuation and null arguments, returning whatever
 * handle returns.
 */
package app.bridge3;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class RegisterNavContinuation extends ContinuationImpl {
    public Object result;
    public int label;
    public final AppBridgeHandler owner;

    public RegisterNavContinuation(AppBridgeHandler owner, Continuation completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // the sign bit tells handle() that it is being resumed
        this.label |= 0x80000000;
        return this.owner.handle(null, null, this);
    }
}
