/*
 * A one-shot coroutine body that rewrites the ride view model's state flow through
 * FreeRideUiState.copy, but only while the posture-calibration guide is still flagged as required.
 * It reads the Compose-side uiState first and then the view model's MutableStateFlow, and it
 * writes only when both report the guide as required. Nothing in it suspends, so it finishes
 * within the call that starts it.
 */
package app.ride6;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import androidx.compose.runtime.State;
import androidx.compose.runtime.MutableState;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.flow.MutableStateFlow;

public final class ClearErrorCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
  public final RideViewModel viewModel;
  public final State uiState;

  public ClearErrorCoroutine(RideViewModel viewModel, MutableState uiState, Continuation completion) {
    super(2, completion);
    this.viewModel = viewModel;
    this.uiState = uiState;
  }

  @Override
  public final Continuation create(Object arg5, Continuation arg6) {
    return (Continuation)new ClearErrorCoroutine(this.viewModel, (MutableState) this.uiState, arg6);
  }

  /**
   * Builds a fresh instance bound to the given continuation and runs its body at once. The body's
   * return value is discarded and Unit is returned.
   */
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
    kotlin.ResultKt.throwOnFailure(arg2);
    int flag = RideScreenKt.defaultFlag;
    // This outer test reads the Compose snapshot, which can lag behind the flow, so the flow's own
    // value is checked again before anything is written.
    if (((FreeRideUiState) this.uiState.getValue()).getPostureCalibrationGuideRequired()) {
      MutableStateFlow rideState = this.viewModel.getUiState();
      if (((FreeRideUiState) rideState.getValue()).getPostureCalibrationGuideRequired()) {
        Object current;
        Object updated;
        // compareAndSet fails if another writer replaced the value between the read and the write.
        // The loop then copies from the newer value, so a concurrent update is not overwritten.
        do {
          current = rideState.getValue();
          updated = FreeRideUiState.copy((FreeRideUiState) current, null, null, false, null, false, false, false, 0, 0, false, false, false, false, false, true, false, false, false, false, false, false, null, false, 8372221);
        } while (!rideState.compareAndSet(current, updated));
      }
    }

    return Unit.INSTANCE;
  }
}
