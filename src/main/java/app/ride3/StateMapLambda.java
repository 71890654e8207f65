/*
 * Suspending predicate that tests whether a RideDevice has the same address as the request device
 * fixed at construction, ignoring case. create copies owner and request into each new instance and
 * binds the tested device.
 */
package app.ride3;

public final class StateMapLambda extends kotlin.coroutines.jvm.internal.SuspendLambda implements kotlin.jvm.functions.Function2<Object, Object, Object> {
   public Object state;
   public final BleHeartbeatManager owner;
   public final RideDevice request;

   public StateMapLambda(BleHeartbeatManager owner, RideDevice request, kotlin.coroutines.Continuation completion) {
      super(2, completion);
      this.owner = owner;
      this.request = request;
   }

   public final kotlin.coroutines.Continuation create(Object value, kotlin.coroutines.Continuation completion) {
      // Each call gets a fresh instance, so the device bound for one call is not seen by another.
      completion = (kotlin.coroutines.Continuation)(new StateMapLambda(this.owner, this.request, completion));
      ((StateMapLambda)completion).state = value;
      return completion;
   }

   public final Object invoke(Object value, Object completion) {
      return ((StateMapLambda)this.create((RideDevice)value, (kotlin.coroutines.Continuation)completion)).invokeSuspend(kotlin.Unit.INSTANCE);
   }

   public final Object invokeSuspend(Object result) {
      RideDevice device = (RideDevice)this.state;
      Object coroutineSuspended = kotlin.coroutines.intrinsics.IntrinsicsKt.getCOROUTINE_SUSPENDED();
      kotlin.ResultKt.throwOnFailure(result);
      // StringsKt.equals with ignoreCase true treats "AA:BB" and "aa:bb" as equal, and also two
      // null addresses. A null device throws NullPointerException at getAddress.
      return Boolean.valueOf(kotlin.text.StringsKt.equals(device.getAddress(), this.request.getAddress(), true));
   }
}
