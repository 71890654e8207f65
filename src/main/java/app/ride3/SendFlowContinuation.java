package app.ride3;

public final class SendFlowContinuation extends X3.c_2 {
   public Object resultValue;
   public int resumeLabel;
   public int sentCount;
   public int retryCount;
   public z4.a_2 transport;
   public RideDevice request;
   public Exception failure;
   public final BleHeartbeatManager flowOwner;

   public SendFlowContinuation(BleHeartbeatManager owner, V3.c_2 completion) {
      super(completion);
      this.flowOwner = owner;
   }

   /**
    * Saves the result, sets the sign bit of resumeLabel, and re-enters flushTransport with a null
    * first argument and this object.
    */
   public final Object invokeSuspend(Object result) {
      this.resultValue = result;
      this.resumeLabel |= Integer.MIN_VALUE;
      return this.flowOwner.flushTransport(null, this);
   }
}
