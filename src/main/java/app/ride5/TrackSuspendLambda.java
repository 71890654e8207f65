/*
 * Two-argument suspend lambda bound to a RideDashboardViewModel. create builds a fresh instance
 * for a new completion; invoke creates one for the given scope and continuation, runs
 * invokeSuspend with Unit and returns Unit.
 */
package app.ride5;

import app.ui.util.ComposeViewUtils;
import kotlin.coroutines.Continuation;
import kotlin.Unit;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlinx.coroutines.CoroutineScope;

public final class TrackSuspendLambda extends SuspendLambda implements Function2<Object, Object, Object> {
    
    public final RideDashboardViewModel owner;

    public TrackSuspendLambda(RideDashboardViewModel owner, Continuation completion) {
        super(2, completion);
        this.owner = owner;
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        return new TrackSuspendLambda(this.owner, completion);
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        TrackSuspendLambda lambda = (TrackSuspendLambda) create((CoroutineScope) p1, (Continuation) p2);
        Unit unit = Unit.INSTANCE;
        lambda.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
        // ComposeViewUtils.throwOnFailure receives the resumed value before the body returns Unit,
        // so its outcome decides whether the body completes.
        ComposeViewUtils.throwOnFailure(result);
        return Unit.INSTANCE;
    }
}
