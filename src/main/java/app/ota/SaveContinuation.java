/*
 * Keeps a suspended beginUpgrade call: besides result and state it carries an index, a
 * FirmwarePackage, a string key and a Mutex, and invokeSuspend calls beginUpgrade again with null,
 * null and this object.
 */
package app.ota;

// Continuation state of OtaUpgradeManager.beginUpgrade.
public final class SaveContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public Object result;
    public final OtaUpgradeManager manager;

    public int index;
    public FirmwarePackage item;
    public String key;
    public kotlinx.coroutines.sync.Mutex target;
    public int state;

    public SaveContinuation(OtaUpgradeManager manager, kotlin.coroutines.Continuation completion) {
        super(completion);
        this.manager = manager;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // Setting the sign bit keeps the low bits, so state 3 reads 0x80000003.
        this.state |= Integer.MIN_VALUE;
        return this.manager.beginUpgrade(null, null, this);
    }
}
