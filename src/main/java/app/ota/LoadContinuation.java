/*
 * Keeps a suspended checkAndStart call: beside result and state it carries two strings and one
 * saved value, and invokeSuspend calls checkAndStart again with null and this object.
 */
package app.ota;

// Continuation state of OtaUpgradeManager.checkAndStart.
public final class LoadContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public String firstString;
    public Object savedValue;
    public String secondString;
    public Object result;
    public int state;
    public final OtaUpgradeManager manager;

    public LoadContinuation(OtaUpgradeManager manager, kotlin.coroutines.Continuation completion) {
        super(completion);
        this.manager = manager;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // Only the sign bit changes, so state 2 reads 0x80000002.
        this.state |= Integer.MIN_VALUE;
        return this.manager.checkAndStart(null, this);
    }
}
