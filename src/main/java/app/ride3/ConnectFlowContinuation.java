/*
 * Holds the suspended state of RideDispatcher.handleState. Resuming it records the incoming result
 * and re-enters handleState with null as the first argument and this object.
 */
package app.ride3;

import app.ride.ui.RideDispatcher;

public final class ConnectFlowContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
   public Object resultValue;
   public int resumeLabel;
   public final RideDispatcher flowOwner;

   public ConnectFlowContinuation(RideDispatcher owner, kotlin.coroutines.Continuation completion) {
      super(completion);
      this.flowOwner = owner;
   }

   public final Object invokeSuspend(Object result) {
      this.resultValue = result;
      // OR-ing in the sign bit keeps the lower label bits intact, so label 1 becomes 0x80000001.
      this.resumeLabel |= Integer.MIN_VALUE;
      return this.flowOwner.handleState(null, this);
   }
}
