package app.ride3;

public final class ConnectedFlagLambda extends X3.i implements f4.e_2 {
   public boolean flag;

   public ConnectedFlagLambda(int arity, V3.c_2 completion) {
      super(arity, completion);
   }

   /**
    * Each call builds a fresh instance holding the flag. The value must be a non-null Boolean, or
    * unboxing throws.
    */
   public final V3.c_2 create(Object value, V3.c_2 completion) {
      completion = (V3.c_2)(new ConnectedFlagLambda(2, completion));
      ((ConnectedFlagLambda)completion).flag = ((Boolean)value).booleanValue();
      return completion;
   }

   public final Object invoke(Object value, Object completion) {
      return ((ConnectedFlagLambda)this.create(((Boolean)value).booleanValue(), (V3.c_2)completion)).invokeSuspend(R3.v_2.a);
   }

   /**
    * Returns the stored flag unchanged, boxed.
    */
   public final Object invokeSuspend(Object result) {
      boolean currentFlag = this.flag;
      W3.a_2 coroutineSuspended = W3.a_2.COROUTINE_SUSPENDED;
      W4.l_2.I(result);
      return Boolean.valueOf(currentFlag);
   }
}
