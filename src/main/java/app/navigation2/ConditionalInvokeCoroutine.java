/*
 * A coroutine body that runs the onComplete callback when the captured FreeRideUiState reports
 * that the recovered ride screen should open, and otherwise does nothing.
 */
package app.navigation2;

import app.ride6.FreeRideUiState;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

public final class ConditionalInvokeCoroutine
extends SuspendLambda
implements Function2<Object, Object, Object> {
    public final Function0 onComplete;
    public final FreeRideUiState state;

    public ConditionalInvokeCoroutine(FreeRideUiState freeRideUiState, Function0 onComplete, Continuation continuation) {
        super(2, continuation);
        this.state = freeRideUiState;
        this.onComplete = onComplete;
    }

    /**
     * Each start gets a fresh instance carrying the same state and callback; the value argument is
     * not read.
     */
    public final Continuation create(Object value, Continuation continuation) {
        return new ConditionalInvokeCoroutine(this.state, this.onComplete, continuation);
    }

    public final Object invoke(Object scope, Object continuation) {
        return ((ConditionalInvokeCoroutine)this.create((CoroutineScope)scope, (Continuation)continuation)).invokeSuspend(kotlin.Unit.INSTANCE);
    }

    public final Object invokeSuspend(Object result) {
        CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
        // Rethrows if the resumed result is a failure. Otherwise the body finishes in one pass
        // without suspending, checking the state object captured at construction.
        kotlin.ResultKt.throwOnFailure(result);
        if (this.state.getOpenRecoveredRideScreen()) {
            this.onComplete.invoke();
        }
        return kotlin.Unit.INSTANCE;
    }
}
