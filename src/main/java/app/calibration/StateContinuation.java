package app.calibration;

import continuations.ContinuationRef;
import suspending.ContinuationBase;

public final class StateContinuation extends ContinuationBase {
    public Object result;
    public int label;
    public final CalibrationStatusUploader owner;

    public StateContinuation(CalibrationStatusUploader owner, ContinuationRef completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // The sign bit of label flags a resume into uploadCalibrationStatus.
        this.label = label | Integer.MIN_VALUE;
        return owner.uploadCalibrationStatus(this);
    }
}
