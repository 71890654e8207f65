/*
 * Holds the suspended state of BleHeartbeatManager.disconnectDevice, keeping attempt, sent and
 * retry counters, a Mutex and a ConnectionTrigger across suspension. Resuming sets resumeLabel's
 * sign bit and calls disconnectDevice with null and this.
 */
package app.ride3;

public final class RetryFlowContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
   public Object resultValue;
   public int resumeLabel;
   public int attempt;
   public int sentCount;
   public int retryCount;
   public kotlinx.coroutines.sync.Mutex transport;
   public ConnectionTrigger session;
   public final BleHeartbeatManager flowOwner;

   public RetryFlowContinuation(BleHeartbeatManager owner, kotlin.coroutines.Continuation completion) {
      super(completion);
      this.flowOwner = owner;
   }

   public final Object invokeSuspend(Object result) {
      this.resultValue = result;
      this.resumeLabel |= Integer.MIN_VALUE;
      return this.flowOwner.disconnectDevice(null, this);
   }
}
