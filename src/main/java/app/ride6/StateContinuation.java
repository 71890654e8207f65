/*
 * Continuation state for RideViewModel.awaitCalibrationAndStart. On resumption it stores the
 * delivered value, sets the top bit of label, and calls that method again with itself so it can
 * continue from the state held here.
 */
package app.ride6;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class StateContinuation extends ContinuationImpl {
  public Object result;
  public int label;
  public final RideViewModel viewModel;

  public StateContinuation(RideViewModel viewModel, Continuation completion) {
    super(completion);
    this.viewModel = viewModel;
  }

  @Override
  public final Object invokeSuspend(Object arg2) {
    this.result = arg2;
    this.label |= 0x80000000;
    return this.viewModel.awaitCalibrationAndStart(this);
  }
}
