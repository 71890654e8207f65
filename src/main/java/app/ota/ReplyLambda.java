package app.ota;

import app.ride3.DeviceEventType;
import app.ride3.OtaTransportFrame;
import scooter.link.RideFrame;

// Forwards an incoming frame as a device reply when its command matches the reply frame.
public final class ReplyLambda extends X3.i implements f4.e_2 {
    public Object transportFrame;
    public final boolean restoreAfterSuccess;
    public final RideFrame replyFrame;
    public final OtaUpgradeManager manager;

    public ReplyLambda(boolean restoreAfterSuccess, RideFrame replyFrame, OtaUpgradeManager manager, V3.c_2 completion) {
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
    public final V3.c_2 create(Object value, V3.c_2 completion) {
        ReplyLambda replyLambda = new ReplyLambda(this.restoreAfterSuccess, this.replyFrame, this.manager, completion);
        replyLambda.transportFrame = value;
        return replyLambda;
    }

    /**
     * Runs the body at once and always returns R3.v_2.a, whatever invokeSuspend yields.
     */
    @Override
    public final Object invoke(Object value, Object completion) {
        ((ReplyLambda) create(value, (V3.c_2) completion)).invokeSuspend(R3.v_2.a);
        return R3.v_2.a;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        OtaTransportFrame otaTransportFrame = (OtaTransportFrame) this.transportFrame;
        W4.l_2.I(result);
        // Frames with another command id are dropped, and so is every frame when
        // restoreAfterSuccess is false.
        if (this.restoreAfterSuccess && otaTransportFrame.frame.commandId == this.replyFrame.commandId) {
            this.manager.transport.send(DeviceEventType.DEVICE_REPLY, otaTransportFrame.frame);
        }
        return R3.v_2.a;
    }
}
