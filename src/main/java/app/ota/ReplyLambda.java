package app.ota;

import app.ride3.DeviceEventType;
import app.ride3.OtaTransportFrame;
import scooter.link.RideFrame;

// Forwards an incoming frame as a device reply when its command matches the reply frame.
public final class ReplyLambda extends kotlin.coroutines.jvm.internal.SuspendLambda implements kotlin.jvm.functions.Function2<Object, Object, Object> {
    public Object transportFrame;
    public final boolean restoreAfterSuccess;
    public final RideFrame replyFrame;
    public final OtaUpgradeManager manager;

    public ReplyLambda(boolean restoreAfterSuccess, RideFrame replyFrame, OtaUpgradeManager manager, kotlin.coroutines.Continuation completion) {
        super(2, completion);
        this.restoreAfterSuccess = restoreAfterSuccess;
        this.replyFrame = replyFrame;
        this.manager = manager;
    }

    /**
     * Builds a fresh instance per value, so the frame of one call is never stored on a shared
     * object.
     */
    @Override
    public final kotlin.coroutines.Continuation create(Object value, kotlin.coroutines.Continuation completion) {
        ReplyLambda replyLambda = new ReplyLambda(this.restoreAfterSuccess, this.replyFrame, this.manager, completion);
        replyLambda.transportFrame = value;
        return replyLambda;
    }

    /**
     * Runs the body at once and always returns kotlin.Unit.INSTANCE, whatever invokeSuspend yields.
     */
    @Override
    public final Object invoke(Object value, Object completion) {
        ((ReplyLambda) create(value, (kotlin.coroutines.Continuation) completion)).invokeSuspend(kotlin.Unit.INSTANCE);
        return kotlin.Unit.INSTANCE;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        OtaTransportFrame otaTransportFrame = (OtaTransportFrame) this.transportFrame;
        kotlin.ResultKt.throwOnFailure(result);
        // Only a frame with the reply frame's command id is logged as the device's reply, and
        // none when restoreAfterSuccess is false; every frame passes on either way.
        if (this.restoreAfterSuccess && otaTransportFrame.getFrame().getCommandId() == this.replyFrame.getCommandId()) {
            this.manager.getListener().onPacket(DeviceEventType.DEVICE_REPLY, otaTransportFrame.getFrame());
        }
        return kotlin.Unit.INSTANCE;
    }
}
