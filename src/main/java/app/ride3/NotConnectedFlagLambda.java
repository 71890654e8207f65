/*
 * Suspending two-argument lambda that negates a Boolean. invoke unboxes the value, create stores
 * it in flag on a fresh instance, and invokeSuspend returns the inverse boxed, without suspending.
 */
package app.ride3;

public final class NotConnectedFlagLambda extends kotlin.coroutines.jvm.internal.SuspendLambda implements kotlin.jvm.functions.Function2<Object, Object, Object> {
   public boolean flag;

   public NotConnectedFlagLambda(int arity, kotlin.coroutines.Continuation completion) {
      super(arity, completion);
   }

   public final kotlin.coroutines.Continuation create(Object value, kotlin.coroutines.Continuation completion) {
      completion = (kotlin.coroutines.Continuation)(new NotConnectedFlagLambda(2, completion));
      ((NotConnectedFlagLambda)completion).flag = ((Boolean)value).booleanValue();
      return completion;
   }

   public final Object invoke(Object value, Object completion) {
      // Unboxing throws NullPointerException for null and ClassCastException for a non-Boolean
      // value.
      return ((NotConnectedFlagLambda)this.create(((Boolean)value).booleanValue(), (kotlin.coroutines.Continuation)completion)).invokeSuspend(kotlin.Unit.INSTANCE);
   }

   public final Object invokeSuspend(Object result) {
      boolean currentFlag = this.flag;
      Object coroutineSuspended = kotlin.coroutines.intrinsics.IntrinsicsKt.getCOROUTINE_SUSPENDED();
      kotlin.ResultKt.throwOnFailure(result);
      boolean negated;
      // false maps to true, and true maps to false.
      if(!currentFlag) {
         negated = true;
      } else {
         negated = false;
      }

      return Boolean.valueOf(negated);
   }
}
