/*
 * Holds the suspended state of RideBleBridgeHandler.scanNearbyDevices: the name filter and the
 * list of devices gathered so far stay in public fields across suspension points, next to the step
 * label and last result.
 */
package app.ble.calibration;

import com.valvivio.novuto.core.ble.bridge.RideBleBridgeHandler;

import java.util.ArrayList;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class ScanNearbyDevicesContinuation extends ContinuationImpl {
    public String nameFilter;
    public ArrayList devices;
    public Object result;
    public int label;
    public final RideBleBridgeHandler handler;

    public ScanNearbyDevicesContinuation(RideBleBridgeHandler rideBleBridgeHandler, Continuation completion) {
        super(completion);
        this.handler = rideBleBridgeHandler;
    }

    @Override // kotlin.coroutines.jvm.internal.BaseContinuationImpl
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.label |= Integer.MIN_VALUE;
        // Passes null for the other argument and this object as the continuation.
        return this.handler.scanNearbyDevices(null, this);
    }
}
