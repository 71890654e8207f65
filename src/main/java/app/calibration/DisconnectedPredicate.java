/*
 * Suspend lambda with two arguments that tests whether a ConnectionState equals DISCONNECTED.
 * invoke builds a fresh instance through create holding the state, then runs invokeSuspend at once
 * with Unit.
 */
package app.calibration;

import app.ride3.ConnectionState;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

public final class DisconnectedPredicate extends SuspendLambda implements Function2<Object, Object, Object> {
    public Object state;

    @Override
    public final Continuation create(Object state, Continuation completion) {
        // A new instance on each call keeps the captured state of one use apart from another.
        DisconnectedPredicate predicate = new DisconnectedPredicate(2, completion);
        predicate.state = state;
        return predicate;
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        return ((DisconnectedPredicate) this.create((ConnectionState) p1, (Continuation) p2))
                .invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        ConnectionState state = (ConnectionState) this.state;
        // throwOnFailure rethrows if the resumed result carries a failure, before any comparison
        // is made.
        ResultKt.throwOnFailure(result);
        return state == ConnectionState.DISCONNECTED;
    }

    public DisconnectedPredicate(int arity, Continuation completion) {
        super(arity, completion);
    }
}
