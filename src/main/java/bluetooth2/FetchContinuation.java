/*
 * Resumption state for RideBleManager.writeFrame. On resume it saves the value, sets the resume
 * bit in state and re-enters writeFrame with itself. The frame, mutex, flag and offset fields give
 * writeFrame places to keep those values across a suspension.
 */
package bluetooth2;

import kotlin.coroutines.Continuation;

import scooter.link.RideFrame;

import kotlinx.coroutines.sync.Mutex;

public final class FetchContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public RideFrame source;
    public Mutex buffer;
    public boolean closed;
    public int offset;
    public Object result;
    public int state;
    public final RideBleManager owner;

    public FetchContinuation(final RideBleManager owner, final Continuation completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(final Object $result) {
        this.result = $result;
        // The sign bit marks this call as a resume of the earlier writeFrame call.
        this.state |= Integer.MIN_VALUE;
        return this.owner.writeFrame(null, false, this);
    }
}
