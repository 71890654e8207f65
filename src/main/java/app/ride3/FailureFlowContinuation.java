package app.ride3;

public final class FailureFlowContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
   public Object resultValue;
   public int resumeLabel;
   public Exception failure;
   public final BleHeartbeatManager flowOwner;

   public FailureFlowContinuation(BleHeartbeatManager owner, kotlin.coroutines.Continuation completion) {
      super(completion);
      this.flowOwner = owner;
   }

   /**
    * Saves the result, sets the sign bit of resumeLabel, and re-enters runInBackground with
    * null and this object.
    */
   public final Object invokeSuspend(Object result) {
      this.resultValue = result;
      this.resumeLabel |= Integer.MIN_VALUE;
      return this.flowOwner.runInBackground(null, this);
   }
}
