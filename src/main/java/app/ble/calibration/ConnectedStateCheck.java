/*
 * A suspending predicate over ConnectionState values that yields true only for CONNECTED. It fits
 * where a flow operator expects a (value, continuation) function. Each call builds its own
 * instance through create and runs it straight away.
 */
package app.ble.calibration;

import app.ride3.ConnectionState;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

public final class ConnectedStateCheck extends SuspendLambda implements Function2<Object, Object, Object> {
    public Object value;

    public ConnectedStateCheck(int arity, Continuation continuation) {
        super(arity, continuation);
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object connectionState, Object continuation) {
        // A fresh instance per value keeps concurrent checks from sharing the value field. It is
        // run with Unit as its result, so it completes without suspending.
        return ((ConnectedStateCheck) create((ConnectionState) connectionState, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override // kotlin.coroutines.jvm.internal.BaseContinuationImpl
    public final Continuation create(Object value, Continuation completion) {
        ConnectedStateCheck connectedStateCheck = new ConnectedStateCheck(2, completion);
        connectedStateCheck.value = value;
        return connectedStateCheck;
    }

    @Override // kotlin.coroutines.jvm.internal.BaseContinuationImpl
    public final Object invokeSuspend(Object result) {
        ConnectionState it = (ConnectionState) this.value;
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        // A failure carried by the resumption is rethrown before the state is examined.
        ResultKt.throwOnFailure(result);
        // The comparison is boxed to Boolean, and any state other than CONNECTED gives false.
        return it == ConnectionState.CONNECTED;
    }
}
