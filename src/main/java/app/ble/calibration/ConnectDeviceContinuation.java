/*
 * Holds the suspended state of RideBleBridgeHandler.connectDevice: the auto-connect flag, timeout,
 * start and elapsed times, and both the requested and resolved devices are kept in public fields
 * across suspension points, next to the step label and last result.
 */
package app.ble.calibration;

import app.ride3.RideDevice;

import com.valvivio.novuto.core.ble.bridge.RideBleBridgeHandler;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class ConnectDeviceContinuation extends ContinuationImpl {
    public boolean autoConnect;
    public long timeoutMs;
    public long startMs;
    public long elapsedMs;
    public RideDevice device;
    public RideDevice resolvedDevice;
    public int label;
    public Object result;
    public final RideBleBridgeHandler handler;

    public ConnectDeviceContinuation(RideBleBridgeHandler rideBleBridgeHandler, Continuation completion) {
        super(completion);
        this.handler = rideBleBridgeHandler;
    }

    @Override // kotlin.coroutines.jvm.internal.BaseContinuationImpl
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // Setting the sign bit marks this as a resumption while keeping the step in the low bits.
        this.label |= Integer.MIN_VALUE;
        // Passes null, 0L and false for the other arguments and this object as the continuation.
        return this.handler.connectDevice(null, 0L, false, this);
    }
}
