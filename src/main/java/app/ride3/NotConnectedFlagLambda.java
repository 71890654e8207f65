package app.ride3;

public final class NotConnectedFlagLambda extends X3.i implements f4.e_2 {
   public boolean flag;

   public NotConnectedFlagLambda(int arity, V3.c_2 completion) {
      super(arity, completion);
   }

   /**
    * Each call builds a fresh instance holding the flag. The value must be a non-null Boolean, or
    * unboxing throws.
    */
   public final V3.c_2 create(Object value, V3.c_2 completion) {
      completion = (V3.c_2)(new NotConnectedFlagLambda(2, completion));
      ((NotConnectedFlagLambda)completion).flag = ((Boolean)value).booleanValue();
      return completion;
   }

   public final Object invoke(Object value, Object completion) {
      return ((NotConnectedFlagLambda)this.create(((Boolean)value).booleanValue(), (V3.c_2)completion)).invokeSuspend(R3.v_2.a);
   }

   /**
    * Returns the inverse of the stored flag, so false becomes true.
    */
   public final Object invokeSuspend(Object result) {
      boolean currentFlag = this.flag;
      W3.a_2 coroutineSuspended = W3.a_2.COROUTINE_SUSPENDED;
      W4.l_2.I(result);
      boolean negated;
      if(!currentFlag) {
         negated = true;
      } else {
         negated = false;
      }

      return Boolean.valueOf(negated);
   }
}
