/*
 * A suspending predicate over RideDevice values that decides each candidate by asking the handler
 * whether it matches one fixed target device. create carries the handler and target into every
 * fresh instance. invoke casts the candidate and runs that instance at once.
 */
package app.ble.calibration;

import app.ride3.RideDevice;

import com.valvivio.novuto.core.ble.bridge.RideBleBridgeHandler;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

public final class MatchDiscoverTargetContinuation extends SuspendLambda implements Function2<Object, Object, Object> {
    public Object value;
    public final RideBleBridgeHandler handler;
    public final RideDevice target;

    /**
     * The handler and target are fixed for this matcher's lifetime. Only value changes, and only
     * in each new instance.
     */
    public MatchDiscoverTargetContinuation(RideBleBridgeHandler rideBleBridgeHandler, RideDevice rideDevice, Continuation completion) {
        super(2, completion);
        this.handler = rideBleBridgeHandler;
        this.target = rideDevice;
    }

    @Override // kotlin.coroutines.jvm.internal.BaseContinuationImpl
    public final Continuation create(Object value, Continuation completion) {
        MatchDiscoverTargetContinuation matchDiscoverTargetContinuation = new MatchDiscoverTargetContinuation(this.handler, this.target, completion);
        matchDiscoverTargetContinuation.value = value;
        return matchDiscoverTargetContinuation;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object rideDevice, Object continuation) {
        // The candidate must be a RideDevice, or this cast throws.
        return ((MatchDiscoverTargetContinuation) create((RideDevice) rideDevice, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override // kotlin.coroutines.jvm.internal.BaseContinuationImpl
    public final Object invokeSuspend(Object result) {
        RideDevice it = (RideDevice) this.value;
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        // A failure carried by the resumption is rethrown before matching.
        ResultKt.throwOnFailure(result);
        // The candidate goes first and the fixed target second. The outcome is whatever
        // matchesDiscoverTarget returns.
        return this.handler.matchesDiscoverTarget(it, this.target);
    }
}
