package app.ride3;

public final class DisconnectedCheckLambda extends X3.i implements f4.e_2 {
   public Object state;

   public DisconnectedCheckLambda(int arity, V3.c_2 completion) {
      super(arity, completion);
   }

   /**
    * Stores the value uncast. The cast to ConnectionState happens in invoke and again in
    * invokeSuspend, so a wrong type fails there.
    */
   public final V3.c_2 create(Object value, V3.c_2 completion) {
      completion = (V3.c_2)(new DisconnectedCheckLambda(2, completion));
      ((DisconnectedCheckLambda)completion).state = value;
      return completion;
   }

   public final Object invoke(Object value, Object completion) {
      return ((DisconnectedCheckLambda)this.create((ConnectionState)value, (V3.c_2)completion)).invokeSuspend(R3.v_2.a);
   }

   /**
    * True only for DISCONNECTED; any other state, or null, yields false.
    */
   public final Object invokeSuspend(Object result) {
      ConnectionState currentState = (ConnectionState)this.state;
      W3.a_2 coroutineSuspended = W3.a_2.COROUTINE_SUSPENDED;
      W4.l_2.I(result);
      boolean disconnected;
      if(currentState == ConnectionState.DISCONNECTED) {
         disconnected = true;
      } else {
         disconnected = false;
      }

      return Boolean.valueOf(disconnected);
   }
}
