/*
 * Holds the suspended state of BleHeartbeatManager.awaitPreviousDisconnect, which takes only the
 * continuation. Resuming stores the result, sets resumeLabel's sign bit and calls that method
 * again with this object.
 */
package app.ride3;

public final class DisconnectFlowContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
   public Object resultValue;
   public int resumeLabel;
   public final BleHeartbeatManager flowOwner;

   public DisconnectFlowContinuation(BleHeartbeatManager owner, kotlin.coroutines.Continuation completion) {
      super(completion);
      this.flowOwner = owner;
   }

   public final Object invokeSuspend(Object result) {
      this.resultValue = result;
      this.resumeLabel |= Integer.MIN_VALUE;
      return this.flowOwner.awaitPreviousDisconnect(this);
   }
}
