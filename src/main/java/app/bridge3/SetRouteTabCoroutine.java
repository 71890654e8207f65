/*
 * Records a visited tab by adding it to the set held in a Compose MutableState, skipping the ride
 * tab. It never suspends: invoke creates a fresh copy, runs the body once and returns Unit.
 */
package app.bridge3;

import java.util.Set;

import kotlin.collections.SetsKt;

import androidx.compose.runtime.MutableState;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

public final class SetRouteTabCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public final AppTab route;
    public final MutableState tabState;

    public SetRouteTabCoroutine(AppTab route, MutableState tabState, Continuation completion) {
        super(2, completion);
        this.route = route;
        this.tabState = tabState;
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        return new SetRouteTabCoroutine(this.route, this.tabState, completion);
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        SetRouteTabCoroutine coroutine = (SetRouteTabCoroutine) this.create((CoroutineScope) scope, (Continuation) completion);
        coroutine.invokeSuspend(kotlin.Unit.INSTANCE);
        return kotlin.Unit.INSTANCE;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        Object suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
        kotlin.ResultKt.throwOnFailure(result);
        // The ride tab is never added here, so through this code the set only collects the other
        // tabs.
        if (this.route != AppTab.RIDE) {
            MutableState state = this.tabState;
            // A tab that is already present causes no write to the state.
            if (!((Set) state.getValue()).contains(this.route)) {
                // SetsKt.plus returns a new set instead of changing the old one, so the state
                // receives a new value; for example, {HOME} plus ROUTE stores {HOME, ROUTE}.
                state.setValue(SetsKt.plus(
                        (Set) state.getValue(), this.route));
            }
        }

        return kotlin.Unit.INSTANCE;
    }
}
