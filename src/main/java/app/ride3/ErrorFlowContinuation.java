/*
 * Holds the suspended state of BleHeartbeatManager.runGattOperation, keeping an Exception and a
 * String across suspension. Resuming stores the result, sets resumeLabel's sign bit and re-enters
 * runGattOperation with two nulls and this.
 */
package app.ride3;

public final class ErrorFlowContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
   public Object resultValue;
   public int resumeLabel;
   public Exception failure;
   public String url;
   public final BleHeartbeatManager flowOwner;

   public ErrorFlowContinuation(BleHeartbeatManager owner, kotlin.coroutines.Continuation completion) {
      super(completion);
      this.flowOwner = owner;
   }

   public final Object invokeSuspend(Object result) {
      this.resultValue = result;
      this.resumeLabel |= Integer.MIN_VALUE;
      return this.flowOwner.runGattOperation(null, null, this);
   }
}
