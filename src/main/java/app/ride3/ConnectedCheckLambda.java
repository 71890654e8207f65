package app.ride3;

public final class ConnectedCheckLambda extends X3.i implements f4.e_2 {
   public Object state;

   public ConnectedCheckLambda(int arity, V3.c_2 completion) {
      super(arity, completion);
   }

   /**
    * Stores the value uncast. invoke casts it to ConnectionState first, so a value of the wrong
    * type fails there.
    */
   public final V3.c_2 create(Object value, V3.c_2 completion) {
      completion = (V3.c_2)(new ConnectedCheckLambda(2, completion));
      ((ConnectedCheckLambda)completion).state = value;
      return completion;
   }

   public final Object invoke(Object value, Object completion) {
      return ((ConnectedCheckLambda)this.create((ConnectionState)value, (V3.c_2)completion)).invokeSuspend(R3.v_2.a);
   }

   /**
    * True only for CONNECTED; every other state, and null, gives false.
    */
   public final Object invokeSuspend(Object result) {
      ConnectionState currentState = (ConnectionState)this.state;
      W3.a_2 coroutineSuspended = W3.a_2.COROUTINE_SUSPENDED;
      W4.l_2.I(result);
      boolean connected;
      if(currentState == ConnectionState.CONNECTED) {
         connected = true;
      } else {
         connected = false;
      }

      return Boolean.valueOf(connected);
   }
}
