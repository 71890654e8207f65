package app.ride3;

public final class DelayFlowContinuation extends X3.c_2 {
   public Object resultValue;
   public int resumeLabel;
   public RideDevice state;
   public final BleHeartbeatManager flowOwner;

   public DelayFlowContinuation(BleHeartbeatManager owner, V3.c_2 completion) {
      super(completion);
      this.flowOwner = owner;
   }

   /**
    * Re-enters the static tryDirectConnect with 0L first, this object second, the owner third and
    * null last.
    */
   public final Object invokeSuspend(Object result) {
      this.resultValue = result;
      this.resumeLabel |= Integer.MIN_VALUE;
      return BleHeartbeatManager.tryDirectConnect(0L, this, this.flowOwner, null);
   }
}
