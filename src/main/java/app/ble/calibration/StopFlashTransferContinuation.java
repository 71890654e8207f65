/*
 * Holds the suspended state of RideBleBridgeHandler.stopFlashTransfer between resumptions, with
 * the last result and the step label.
 */
package app.ble.calibration;

import com.valvivio.novuto.core.ble.bridge.RideBleBridgeHandler;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class StopFlashTransferContinuation extends ContinuationImpl {
    public Object result;
    public int label;
    public final RideBleBridgeHandler handler;

    public StopFlashTransferContinuation(RideBleBridgeHandler rideBleBridgeHandler, Continuation completion) {
        super(completion);
        this.handler = rideBleBridgeHandler;
    }

    @Override // kotlin.coroutines.jvm.internal.BaseContinuationImpl
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // Sets the sign bit to mark a resumption and keeps the step number in the lower bits.
        this.label |= Integer.MIN_VALUE;
        return this.handler.stopFlashTransfer(this);
    }
}
