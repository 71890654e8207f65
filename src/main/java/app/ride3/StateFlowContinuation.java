package app.ride3;

public final class StateFlowContinuation extends X3.c_2 {
   public Object resultValue;
   public int resumeLabel;
   public RideDevice state;
   public final BleHeartbeatManager flowOwner;

   public StateFlowContinuation(BleHeartbeatManager owner, V3.c_2 completion) {
      super(completion);
      this.flowOwner = owner;
   }

   /**
    * Saves the result, sets the sign bit of resumeLabel, and calls the static connectToDevice with
    * the owner, null and this.
    */
   public final Object invokeSuspend(Object result) {
      this.resultValue = result;
      this.resumeLabel |= Integer.MIN_VALUE;
      return BleHeartbeatManager.connectToDevice(this.flowOwner, null, this);
   }
}
