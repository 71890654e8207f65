/*
 * Suspending two-argument predicate that tells whether a ConnectionState is DISCONNECTED. invoke
 * builds a new instance carrying the state through create and runs its body directly, returning a
 * boxed Boolean without suspending.
 */
package app.ride3;

public final class DisconnectedCheckLambda extends kotlin.coroutines.jvm.internal.SuspendLambda implements kotlin.jvm.functions.Function2<Object, Object, Object> {
   public Object state;

   public DisconnectedCheckLambda(int arity, kotlin.coroutines.Continuation completion) {
      super(arity, completion);
   }

   public final kotlin.coroutines.Continuation create(Object value, kotlin.coroutines.Continuation completion) {
      completion = (kotlin.coroutines.Continuation)(new DisconnectedCheckLambda(2, completion));
      ((DisconnectedCheckLambda)completion).state = value;
      return completion;
   }

   public final Object invoke(Object value, Object completion) {
      // Casting to ConnectionState makes any other value type fail with ClassCastException.
      return ((DisconnectedCheckLambda)this.create((ConnectionState)value, (kotlin.coroutines.Continuation)completion)).invokeSuspend(kotlin.Unit.INSTANCE);
   }

   public final Object invokeSuspend(Object result) {
      ConnectionState currentState = (ConnectionState)this.state;
      Object coroutineSuspended = kotlin.coroutines.intrinsics.IntrinsicsKt.getCOROUTINE_SUSPENDED();
      // Rethrows when the result holds a failure.
      kotlin.ResultKt.throwOnFailure(result);
      boolean disconnected;
      // Reference comparison with the enum constant: DISCONNECTED gives true, while CONNECTED or
      // null gives false.
      if(currentState == ConnectionState.DISCONNECTED) {
         disconnected = true;
      } else {
         disconnected = false;
      }

      return Boolean.valueOf(disconnected);
   }
}
