/*
 * Holds the suspended state of BleHeartbeatManager.finishQuery, keeping a Mutex across suspension.
 * Resuming records the result, sets resumeLabel's sign bit and calls finishQuery again with this
 * as its only argument.
 */
package app.ride3;

public final class ReadFlowContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
   public Object resultValue;
   public kotlinx.coroutines.sync.Mutex reader;
   public int resumeLabel;
   public final BleHeartbeatManager flowOwner;

   public ReadFlowContinuation(BleHeartbeatManager owner, kotlin.coroutines.Continuation completion) {
      super(completion);
      this.flowOwner = owner;
   }

   public final Object invokeSuspend(Object result) {
      this.resultValue = result;
      this.resumeLabel |= Integer.MIN_VALUE;
      return this.flowOwner.finishQuery(this);
   }
}
