/*
 * Holds the suspended state of BleHeartbeatManager.handleIncomingFrame, carrying a force flag and
 * a RideFrame across suspension. Resuming re-enters handleIncomingFrame with null, false and this
 * object.
 */
package app.ride3;

import scooter.link.RideFrame;

public final class ReconnectFlowContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
   public Object resultValue;
   public int resumeLabel;
   public boolean force;
   public RideFrame request;
   public Object reconnectState;
   public int resumeLabel2;
   public final BleHeartbeatManager flowOwner;

   public ReconnectFlowContinuation(BleHeartbeatManager owner, kotlin.coroutines.Continuation completion) {
      super(completion);
      this.flowOwner = owner;
   }

   public final Object invokeSuspend(Object result) {
      // The resumed result goes into reconnectState and the sign bit into resumeLabel2;
      // resultValue and resumeLabel are left untouched here.
      this.reconnectState = result;
      this.resumeLabel2 |= Integer.MIN_VALUE;
      return this.flowOwner.handleIncomingFrame(null, false, this);
   }
}
