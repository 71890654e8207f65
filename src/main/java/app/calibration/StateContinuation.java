/*
 * Continuation frame for CalibrationStatusUploader.uploadCalibrationStatus: on resumption it saves
 * the result and sets the label's sign bit, then calls the method again with this frame so that it
 * continues.
 */
package app.calibration;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class StateContinuation extends ContinuationImpl {
    public Object result;
    public int label;
    public final CalibrationStatusUploader owner;

    public StateContinuation(CalibrationStatusUploader owner, Continuation<Object> completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.label = label | Integer.MIN_VALUE;
        return owner.uploadCalibrationStatus(this);
    }
}
