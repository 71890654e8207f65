/*
 * Holds the suspended state of BleHeartbeatManager.sendFrame, keeping a RideFrame across
 * suspension. Resuming records the result, sets resumeLabel's sign bit and calls sendFrame with
 * null and this object.
 */
package app.ride3;

import scooter.link.RideFrame;

public final class ConnectionStepTwo extends kotlin.coroutines.jvm.internal.ContinuationImpl {
   public RideFrame sessionState;
   public Object resultValue;
   public int resumeLabel;
   public final BleHeartbeatManager manager;

   public ConnectionStepTwo(BleHeartbeatManager owner, kotlin.coroutines.Continuation completion) {
      super(completion);
      this.manager = owner;
   }

   public final Object invokeSuspend(Object result) {
      this.resultValue = result;
      this.resumeLabel |= Integer.MIN_VALUE;
      return this.manager.sendFrame(null, this);
   }
}
