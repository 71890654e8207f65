package app.ride3;

public final class ConnectAwaitContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
   public Object resultValue;
   public int resumeLabel;
   public final BleHeartbeatManager flowOwner;

   public ConnectAwaitContinuation(BleHeartbeatManager owner, kotlin.coroutines.Continuation completion) {
      super(completion);
      this.flowOwner = owner;
   }

   /**
    * Saves the result, sets the sign bit of resumeLabel, and re-enters waitForBluetooth
    * with this.
    */
   public final Object invokeSuspend(Object result) {
      this.resultValue = result;
      this.resumeLabel |= Integer.MIN_VALUE;
      return this.flowOwner.waitForBluetooth(this);
   }
}
