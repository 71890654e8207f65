package app.ride6;

import R3.Unit;
import V3.Continuation;
import W3.CoroutineSingletons;
import X3.SuspendLambda;
import functional.Function2;
import m0.M0_2;
import m0.T_2;
import q4.CoroutineScope;
import t4.n0_2;

public final class ClearErrorCoroutine extends SuspendLambda implements Function2 {
  public final RideViewModel viewModel;
  public final M0_2 uiState;

  public ClearErrorCoroutine(RideViewModel viewModel, T_2 uiState, Continuation completion) {
    super(2, completion);
    this.viewModel = viewModel;
    this.uiState = uiState;
  }

  @Override
  public final Continuation create(Object arg5, Continuation arg6) {
    return (Continuation)new ClearErrorCoroutine(this.viewModel, (T_2) this.uiState, arg6);
  }

  @Override
  public final Object invoke(Object arg3, Object arg4) {
    ClearErrorCoroutine coroutine = (ClearErrorCoroutine)this.create((CoroutineScope)arg3, (Continuation)arg4);
    Unit unit = Unit.INSTANCE;
    coroutine.invokeSuspend(unit);
    return unit;
  }

  @Override
  public final Object invokeSuspend(Object arg2) {
    CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
    W4.l_2.I(arg2);
    int flag = RideScreenKt.defaultFlag;
    // Both the passed state and the view model's own state must report
    // postureCalibrationGuideRequired before the update runs.
    if (((FreeRideUiState) this.uiState.getValue()).postureCalibrationGuideRequired) {
      n0_2 rideState = this.viewModel.uiState;
      if (((FreeRideUiState) rideState.getValue()).postureCalibrationGuideRequired) {
        Object current;
        Object updated;
        // Retries until h accepts the pair; each retry copies from the newest value read, not from
        // an earlier one.
        do {
          current = rideState.getValue();
          updated = FreeRideUiState.copy((FreeRideUiState) current, null, null, false, null, false, false, false, 0, 0, false, false, false, false, false, true, false, false, false, false, false, false, null, false, 8372221);
        } while (!rideState.h(current, updated));
      }
    }

    return Unit.INSTANCE;
  }
}
