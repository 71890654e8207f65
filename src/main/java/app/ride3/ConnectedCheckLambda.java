/*
 * Suspending two-argument predicate that reports whether a ConnectionState equals CONNECTED.
 * invoke binds the state into a fresh instance through create and runs its body at once, so no
 * suspension occurs.
 */
package app.ride3;

public final class ConnectedCheckLambda extends kotlin.coroutines.jvm.internal.SuspendLambda implements kotlin.jvm.functions.Function2<Object, Object, Object> {
   public Object state;

   public ConnectedCheckLambda(int arity, kotlin.coroutines.Continuation completion) {
      super(arity, completion);
   }

   public final kotlin.coroutines.Continuation create(Object value, kotlin.coroutines.Continuation completion) {
      completion = (kotlin.coroutines.Continuation)(new ConnectedCheckLambda(2, completion));
      ((ConnectedCheckLambda)completion).state = value;
      return completion;
   }

   public final Object invoke(Object value, Object completion) {
      // The cast means a value that is not a ConnectionState fails here with ClassCastException.
      return ((ConnectedCheckLambda)this.create((ConnectionState)value, (kotlin.coroutines.Continuation)completion)).invokeSuspend(kotlin.Unit.INSTANCE);
   }

   public final Object invokeSuspend(Object result) {
      ConnectionState currentState = (ConnectionState)this.state;
      Object coroutineSuspended = kotlin.coroutines.intrinsics.IntrinsicsKt.getCOROUTINE_SUSPENDED();
      // A failed result is rethrown before the state is tested.
      kotlin.ResultKt.throwOnFailure(result);
      boolean connected;
      // Only CONNECTED yields true; DISCONNECTED, any other constant or null yields false.
      if(currentState == ConnectionState.CONNECTED) {
         connected = true;
      } else {
         connected = false;
      }

      return Boolean.valueOf(connected);
   }
}
