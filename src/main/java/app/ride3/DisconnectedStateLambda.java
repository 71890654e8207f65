/*
 * Suspending predicate on a ConnectionState that is true only for DISCONNECTED. invoke casts the
 * value, create binds it to a fresh instance, and invokeSuspend compares it and returns a boxed
 * Boolean.
 */
package app.ride3;

public final class DisconnectedStateLambda extends kotlin.coroutines.jvm.internal.SuspendLambda implements kotlin.jvm.functions.Function2<Object, Object, Object> {
   public Object state;

   public DisconnectedStateLambda(int arity, kotlin.coroutines.Continuation completion) {
      super(arity, completion);
   }

   public final kotlin.coroutines.Continuation create(Object value, kotlin.coroutines.Continuation completion) {
      completion = (kotlin.coroutines.Continuation)(new DisconnectedStateLambda(2, completion));
      ((DisconnectedStateLambda)completion).state = value;
      return completion;
   }

   public final Object invoke(Object value, Object completion) {
      // A value of another type fails the cast with ClassCastException before any comparison.
      return ((DisconnectedStateLambda)this.create((ConnectionState)value, (kotlin.coroutines.Continuation)completion)).invokeSuspend(kotlin.Unit.INSTANCE);
   }

   public final Object invokeSuspend(Object result) {
      ConnectionState currentState = (ConnectionState)this.state;
      Object coroutineSuspended = kotlin.coroutines.intrinsics.IntrinsicsKt.getCOROUTINE_SUSPENDED();
      kotlin.ResultKt.throwOnFailure(result);
      // A null state compares unequal and yields false.
      return Boolean.valueOf(currentState == ConnectionState.DISCONNECTED);
   }
}
