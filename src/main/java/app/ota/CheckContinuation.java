/*
 * Keeps a suspended sendConfirm call for one manager: invokeSuspend stores the value it resumes
 * with in result and calls sendConfirm again with this object.
 */
package app.ota;

// Continuation state of OtaUpgradeManager.sendConfirm.
public final class CheckContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public Object result;
    public int state;
    public final OtaUpgradeManager manager;

    public CheckContinuation(OtaUpgradeManager manager, kotlin.coroutines.Continuation completion) {
        super(completion);
        this.manager = manager;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // Only the sign bit is set and the low bits are kept, so state 2 reads 0x80000002 when
        // sendConfirm runs again.
        this.state |= Integer.MIN_VALUE;
        return this.manager.sendConfirm(this);
    }
}
