/*
 * Keeps a suspended sendPacket call: besides result and state it carries a RideFrame, a long and
 * two flags, and invokeSuspend calls sendPacket again with null, 0L, false and this object.
 */
package app.ota;

import scooter.link.RideFrame;

// Continuation state of OtaUpgradeManager.sendPacket.
public final class DownloadContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public RideFrame frame;
    public long savedLong;
    public boolean firstFlag;
    public boolean secondFlag;
    public Object result;
    public int state;
    public final OtaUpgradeManager manager;

    public DownloadContinuation(OtaUpgradeManager manager, kotlin.coroutines.Continuation completion) {
        super(completion);
        this.manager = manager;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // Setting the sign bit keeps the low bits, so state 3 reads 0x80000003.
        this.state |= Integer.MIN_VALUE;
        return this.manager.sendPacket(null, 0L, false, this);
    }
}
