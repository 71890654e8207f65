/*
 * Keeps a suspended awaitUpgradeResult call for one manager; invokeSuspend saves the resumed value
 * in result and calls awaitUpgradeResult again with this object.
 */
package app.ota;

// Continuation state of OtaUpgradeManager.awaitUpgradeResult.
public final class FinishContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public Object result;
    public int state;
    public final OtaUpgradeManager manager;

    public FinishContinuation(OtaUpgradeManager manager, kotlin.coroutines.Continuation completion) {
        super(completion);
        this.manager = manager;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // State 1 becomes 0x80000001: the sign bit is set and the low bits are kept.
        this.state |= Integer.MIN_VALUE;
        return this.manager.awaitUpgradeResult(this);
    }
}
