/*
 * Continuation frame for ScanBleActivity.startConnect. When resumed it stores the result, flags
 * the label and re-enters startConnect with itself.
 */
package app.calibration;

import app.ride3.RideDevice;
import com.valvivio.novuto.ble.ScanBleActivity;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class ScanBleContinuation extends ContinuationImpl {
    public RideDevice connectionState; // spilled
    public Object result;
    public int label;
    public final ScanBleActivity activity;

    public ScanBleContinuation(ScanBleActivity activity, Continuation<Object> completion) {
        super(completion);
        this.activity = activity;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // Setting the sign bit tells startConnect that this frame is being resumed, not newly
        // created.
        this.label = label | Integer.MIN_VALUE;
        return ScanBleActivity.startConnect(activity, null, this);
    }
}
