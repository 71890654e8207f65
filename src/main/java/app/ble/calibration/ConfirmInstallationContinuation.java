/*
 * Holds the suspended state of RideBleBridgeHandler.confirmInstallation between resumptions:
 * result keeps the value it was resumed with and label keeps its step.
 */
package app.ble.calibration;

import com.valvivio.novuto.core.ble.bridge.RideBleBridgeHandler;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class ConfirmInstallationContinuation extends ContinuationImpl {
    public Object result;
    public int label;
    public final RideBleBridgeHandler handler;

    public ConfirmInstallationContinuation(RideBleBridgeHandler rideBleBridgeHandler, Continuation completion) {
        super(completion);
        this.handler = rideBleBridgeHandler;
    }

    @Override // kotlin.coroutines.jvm.internal.BaseContinuationImpl
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // OR with Integer.MIN_VALUE sets only the sign bit, which marks a resumption and leaves
        // the step number in the lower bits unchanged.
        this.label |= Integer.MIN_VALUE;
        return this.handler.confirmInstallation(this);
    }
}
