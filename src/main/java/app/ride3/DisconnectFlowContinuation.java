package app.ride3;

public final class DisconnectFlowContinuation extends X3.c_2 {
   public Object resultValue;
   public int resumeLabel;
   public final BleHeartbeatManager flowOwner;

   public DisconnectFlowContinuation(BleHeartbeatManager owner, V3.c_2 completion) {
      super(completion);
      this.flowOwner = owner;
   }

   /**
    * Saves the result, sets the sign bit of resumeLabel, and re-enters awaitPreviousDisconnect
    * with this object.
    */
   public final Object invokeSuspend(Object result) {
      this.resultValue = result;
      this.resumeLabel |= Integer.MIN_VALUE;
      return this.flowOwner.awaitPreviousDisconnect(this);
   }
}
