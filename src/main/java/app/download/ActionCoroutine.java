/*
 * One-shot coroutine body that invokes a callback when the riding dashboard state reports the ride
 * closed. invoke builds a fresh copy through create and runs invokeSuspend once with Unit. The
 * body never suspends, so the check finishes within that call and invoke returns Unit.
 */
package app.download;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

import androidx.compose.runtime.State;

import androidx.compose.runtime.MutableState;

import app.ride5.RidingDashboardState;

public final class ActionCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public final State uiState;
    public final Function0 callback;

    /**
     * The state is stored as State, and create casts it back. Passing anything but a MutableState fails
     * there.
     */
    public ActionCoroutine(Function0 callback, MutableState state, Continuation completion) {
        super(2, completion);
        this.uiState = state;
        this.callback = callback;
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        MutableState state = (MutableState)this.uiState;
        return new ActionCoroutine(this.callback, state, completion);
    }

    @Override
    public final Object invoke(Object obj, Object obj1) {
        // The scope is cast but create ignores it; each run gets a new instance that shares the
        // same callback and state.
        ActionCoroutine coroutine =
                (ActionCoroutine)this.create(((CoroutineScope)obj), ((Continuation)obj1));
        Unit unit = Unit.INSTANCE;
        coroutine.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        Object coroutineSingletons = IntrinsicsKt.getCOROUTINE_SUSPENDED();
        // Rethrows if the resumed result carries a failure, before any state is read.
        ResultKt.throwOnFailure(result);
        // The value is read once per run, so a ride that closes after this check does not trigger
        // the callback.
        if (((RidingDashboardState)this.uiState.getValue()).getRideClosed()) {
            this.callback.invoke();
        }
        return Unit.INSTANCE;
    }
}
