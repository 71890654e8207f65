/*
 * Holds the suspended state of BleHeartbeatManager.runSerialized, keeping a Function1, a Mutex and
 * a stage counter across suspension. Resuming stores the result and re-enters runSerialized with
 * null and itself.
 */
package app.ride3;

public final class ConnectionStepOne extends kotlin.coroutines.jvm.internal.ContinuationImpl {
   public kotlin.jvm.functions.Function1 connectionState;
   public Object resultValue;
   public int resultFlags;
   public kotlinx.coroutines.sync.Mutex stateValue;
   public int stage;
   public final BleHeartbeatManager manager;

   public ConnectionStepOne(BleHeartbeatManager owner, kotlin.coroutines.Continuation completion) {
      super(completion);
      this.manager = owner;
   }

   public final Object invokeSuspend(Object result) {
      this.resultValue = result;
      // In this class the sign-bit marker is kept in resultFlags, not in stage.
      this.resultFlags |= Integer.MIN_VALUE;
      return this.manager.runSerialized(null, this);
   }
}
