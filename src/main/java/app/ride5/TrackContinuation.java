/*
 * Continuation for a suspended saveRide call on RideDashboardViewModel: invokeSuspend stores the
 * resumed value, sets the sign bit of label and calls saveRide again with zero and null arguments
 * and itself.
 */
package app.ride5;

import continuation.Continuation;
import coroutines.ContinuationBase;

public final class TrackContinuation extends ContinuationBase {
    
    public final RideDashboardViewModel owner;
    public Object result;
    public int label;

    public TrackContinuation(RideDashboardViewModel owner, Continuation continuation) {
        super(continuation);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= 0x80000000;
        return RideDashboardViewModel.saveRide(this.owner, 0L, 0.0, null, null, this);
    }
}
