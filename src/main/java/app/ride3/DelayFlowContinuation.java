/*
 * Holds the suspended state of BleHeartbeatManager.connectWithTimeout, carrying one RideDevice
 * across suspension. Resuming records the result, sets resumeLabel's sign bit and calls the method
 * back.
 */
package app.ride3;

public final class DelayFlowContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
   public Object resultValue;
   public int resumeLabel;
   public RideDevice state;
   public final BleHeartbeatManager flowOwner;

   public DelayFlowContinuation(BleHeartbeatManager owner, kotlin.coroutines.Continuation completion) {
      super(completion);
      this.flowOwner = owner;
   }

   /**
    * Re-enters connectWithTimeout (HeartbeatReconnectJob's tryDirectConnect) with 0L, a null
    * device and this object.
    */
   public final Object invokeSuspend(Object result) {
      this.resultValue = result;
      // OR-ing keeps the earlier label bits, so label 2 becomes 0x80000002.
      this.resumeLabel |= Integer.MIN_VALUE;
      return this.flowOwner.connectWithTimeout(0L, null, this);
   }
}
