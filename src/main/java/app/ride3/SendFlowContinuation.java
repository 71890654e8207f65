package app.ride3;

public final class SendFlowContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
   public Object resultValue;
   public int resumeLabel;
   public int sentCount;
   public int retryCount;
   public kotlinx.coroutines.sync.Mutex transport;
   public RideDevice request;
   public Exception failure;
   public final BleHeartbeatManager flowOwner;

   public SendFlowContinuation(BleHeartbeatManager owner, kotlin.coroutines.Continuation completion) {
      super(completion);
      this.flowOwner = owner;
   }

   /**
    * Saves the result, sets the sign bit of resumeLabel, and re-enters connectDevice (its state:
    * the connect lock, the device and the failure) with a null device and this object.
    */
   public final Object invokeSuspend(Object result) {
      this.resultValue = result;
      this.resumeLabel |= Integer.MIN_VALUE;
      return this.flowOwner.connectDevice(null, this);
   }
}
