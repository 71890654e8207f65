/*
 * Suspend lambda of two arguments that tests a connection state value. invoke builds a fresh
 * instance holding the value through create, then runs invokeSuspend, which returns whether the
 * state equals CONNECTED. The body has no suspension point, so invoke hands back the Boolean
 * directly.
 */
package app.ota;

import app.ride3.ConnectionState;

// True once the connection state is CONNECTED.
public final class ConnectedPredicate extends kotlin.coroutines.jvm.internal.SuspendLambda implements kotlin.jvm.functions.Function2<Object, Object, Object> {
    public Object connectionState;

    @Override
    public final kotlin.coroutines.Continuation create(Object value, kotlin.coroutines.Continuation completion) {
        // Each call gets its own instance with arity 2, so the state captured for one test is not
        // shared with another.
        ConnectedPredicate instance = new ConnectedPredicate(2, completion);
        instance.connectionState = value;
        return instance;
    }

    @Override
    public final Object invoke(Object value, Object completion) {
        return ((ConnectedPredicate) create(value, (kotlin.coroutines.Continuation) completion)).invokeSuspend(kotlin.Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        ConnectionState state = (ConnectionState) this.connectionState;
        // A failed result is rethrown before the comparison; a null state gives false.
        kotlin.ResultKt.throwOnFailure(result);
        return state == ConnectionState.CONNECTED;
    }

    public ConnectedPredicate(int arity, kotlin.coroutines.Continuation completion) {
        super(arity, completion);
    }
}
