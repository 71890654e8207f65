/*
 * Keeps a suspended startOta call: besides result and state it carries a string key, a Mutex and
 * an index, and invokeSuspend calls startOta again with null, null and this object.
 */
package app.ota;

// Continuation state of OtaUpgradeManager.startOta.
public final class ResolveContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public String key;
    public kotlinx.coroutines.sync.Mutex mutex;
    public int index;
    public Object result;
    public int state;
    public final OtaUpgradeManager manager;

    public ResolveContinuation(OtaUpgradeManager manager, kotlin.coroutines.Continuation completion) {
        super(completion);
        this.manager = manager;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // Only the sign bit is added, so state 2 becomes 0x80000002.
        this.state |= Integer.MIN_VALUE;
        return this.manager.startOta(null, null, this);
    }
}
