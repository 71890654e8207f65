package app.ride3;

public final class DisconnectedStateLambda extends X3.i implements f4.e_2 {
   public Object state;

   public DisconnectedStateLambda(int arity, V3.c_2 completion) {
      super(arity, completion);
   }

   /**
    * Each call builds a fresh instance carrying the state value.
    */
   public final V3.c_2 create(Object value, V3.c_2 completion) {
      completion = (V3.c_2)(new DisconnectedStateLambda(2, completion));
      ((DisconnectedStateLambda)completion).state = value;
      return completion;
   }

   public final Object invoke(Object value, Object completion) {
      return ((DisconnectedStateLambda)this.create((ConnectionState)value, (V3.c_2)completion)).invokeSuspend(R3.v_2.a);
   }

   /**
    * Returns true only when the state is DISCONNECTED; null and every other state give false.
    */
   public final Object invokeSuspend(Object result) {
      ConnectionState currentState = (ConnectionState)this.state;
      W3.a_2 coroutineSuspended = W3.a_2.COROUTINE_SUSPENDED;
      W4.l_2.I(result);
      return Boolean.valueOf(currentState == ConnectionState.DISCONNECTED);
   }
}
