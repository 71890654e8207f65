/*
 * Suspending two-argument lambda that returns its Boolean input unchanged. invoke unboxes the
 * value, create stores it in flag on a new instance, and invokeSuspend hands it back boxed.
 */
package app.ride3;

public final class ConnectedFlagLambda extends kotlin.coroutines.jvm.internal.SuspendLambda implements kotlin.jvm.functions.Function2<Object, Object, Object> {
   public boolean flag;

   public ConnectedFlagLambda(int arity, kotlin.coroutines.Continuation completion) {
      super(arity, completion);
   }

   public final kotlin.coroutines.Continuation create(Object value, kotlin.coroutines.Continuation completion) {
      completion = (kotlin.coroutines.Continuation)(new ConnectedFlagLambda(2, completion));
      ((ConnectedFlagLambda)completion).flag = ((Boolean)value).booleanValue();
      return completion;
   }

   public final Object invoke(Object value, Object completion) {
      // A null value throws NullPointerException on unboxing, and a non-Boolean value throws
      // ClassCastException.
      return ((ConnectedFlagLambda)this.create(((Boolean)value).booleanValue(), (kotlin.coroutines.Continuation)completion)).invokeSuspend(kotlin.Unit.INSTANCE);
   }

   public final Object invokeSuspend(Object result) {
      boolean currentFlag = this.flag;
      Object coroutineSuspended = kotlin.coroutines.intrinsics.IntrinsicsKt.getCOROUTINE_SUSPENDED();
      kotlin.ResultKt.throwOnFailure(result);
      // Identity mapping: true gives true, and false gives false.
      return Boolean.valueOf(currentFlag);
   }
}
