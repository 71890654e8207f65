/*
 * Holds the suspended state of RideBleBridgeHandler.scanQrAndConnect: the QR code text and the
 * timeout stay in public fields across suspension points, next to the step label and last result.
 */
package app.ble.calibration;

import com.valvivio.novuto.core.ble.bridge.RideBleBridgeHandler;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class ScanQrConnectContinuation extends ContinuationImpl {
    public String qrCode;
    public long timeoutMs;
    public int label;
    public Object result;
    public final RideBleBridgeHandler handler;

    public ScanQrConnectContinuation(RideBleBridgeHandler rideBleBridgeHandler, Continuation completion) {
        super(completion);
        this.handler = rideBleBridgeHandler;
    }

    @Override // kotlin.coroutines.jvm.internal.BaseContinuationImpl
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.label |= Integer.MIN_VALUE;
        // Passes null for the other argument and this object as the continuation.
        return this.handler.scanQrAndConnect(null, this);
    }
}
