/*
 * A suspending predicate over BleEvent values that is true only for a FrameReceived whose command
 * id equals expectedCode and whose payload is empty. create copies expectedCode into each fresh
 * instance, so one matcher can be applied to many events.
 */
package app.ble.calibration;

import app.ride3.BleEvent;
import app.ride3.FrameReceived;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

public final class EmptyResultMatcher extends SuspendLambda implements Function2<Object, Object, Object> {
    public Object value;
    public final int expectedCode;

    /**
     * The argument is the command id to match, and the arity is fixed at 2.
     */
    public EmptyResultMatcher(int i, Continuation continuation) {
        super(2, continuation);
        this.expectedCode = i;
    }

    @Override // kotlin.coroutines.jvm.internal.BaseContinuationImpl
    public final Continuation create(Object value, Continuation completion) {
        EmptyResultMatcher emptyResultMatcher = new EmptyResultMatcher(this.expectedCode, completion);
        emptyResultMatcher.value = value;
        return emptyResultMatcher;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object bleEvent, Object continuation) {
        return ((EmptyResultMatcher) create((BleEvent) bleEvent, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override // kotlin.coroutines.jvm.internal.BaseContinuationImpl
    public final Object invokeSuspend(Object result) {
        BleEvent it = (BleEvent) this.value;
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        ResultKt.throwOnFailure(result);
        // The instanceof test comes first, so events that are not frames give false before any
        // cast. For example, with expectedCode 5, a frame with id 5 and a 0-byte payload gives
        // true, and the same id with a 2-byte payload gives false.
        return (it instanceof FrameReceived) && ((FrameReceived) it).getCommandId() == this.expectedCode && ((FrameReceived) it).getPayload().length == 0;
    }
}
