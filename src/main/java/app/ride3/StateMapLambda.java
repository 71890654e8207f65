package app.ride3;

public final class StateMapLambda extends X3.i implements f4.e_2 {
   public Object state;
   public final BleHeartbeatManager owner;
   public final RideDevice request;

   public StateMapLambda(BleHeartbeatManager owner, RideDevice request, V3.c_2 completion) {
      super(2, completion);
      this.owner = owner;
      this.request = request;
   }

   /**
    * The new instance reuses the captured owner and request, so only the incoming state differs
    * between calls.
    */
   public final V3.c_2 create(Object value, V3.c_2 completion) {
      completion = (V3.c_2)(new StateMapLambda(this.owner, this.request, completion));
      ((StateMapLambda)completion).state = value;
      return completion;
   }

   public final Object invoke(Object value, Object completion) {
      return ((StateMapLambda)this.create((RideDevice)value, (V3.c_2)completion)).invokeSuspend(R3.v_2.a);
   }

   /**
    * Passes both addresses to f0. A null device throws when its address is read, and so does a
    * null request.
    */
   public final Object invokeSuspend(Object result) {
      RideDevice device = (RideDevice)this.state;
      W3.a_2 coroutineSuspended = W3.a_2.COROUTINE_SUSPENDED;
      W4.l_2.I(result);
      return o4.n_2.f0(device.address, this.request.address);
   }
}
