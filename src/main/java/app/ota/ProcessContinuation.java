/*
 * Keeps a suspended waitForReboot call for one manager: invokeSuspend stores the resumed value in
 * result and calls waitForReboot again with this object.
 */
package app.ota;

// Continuation state of OtaUpgradeManager.waitForReboot.
public final class ProcessContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public Object result;
    public int state;
    public final OtaUpgradeManager manager;

    public ProcessContinuation(OtaUpgradeManager manager, kotlin.coroutines.Continuation completion) {
        super(completion);
        this.manager = manager;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // The sign bit is set and the low bits kept, so state 1 reads 0x80000001.
        this.state |= Integer.MIN_VALUE;
        return this.manager.waitForReboot(this);
    }
}
