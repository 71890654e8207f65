/*
 * Holds the suspended state of RideBleBridgeHandler.handle between resumptions, with the last
 * result and the step label.
 */
package app.ble.calibration;

import com.valvivio.novuto.core.ble.bridge.RideBleBridgeHandler;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class HandleContinuation extends ContinuationImpl {
    public Object result;
    public int label;
    public final RideBleBridgeHandler handler;

    public HandleContinuation(RideBleBridgeHandler rideBleBridgeHandler, Continuation completion) {
        super(completion);
        this.handler = rideBleBridgeHandler;
    }

    @Override // kotlin.coroutines.jvm.internal.BaseContinuationImpl
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.label |= Integer.MIN_VALUE;
        // Passes null for both other arguments and this object as the continuation.
        return this.handler.handle(null, null, this);
    }
}
