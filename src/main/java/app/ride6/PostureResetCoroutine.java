/*
 * Coroutine body that starts posture calibration on the CalibrationViewModel when the screen's
 * current FreeRideUiState says calibration is required. It reads the Compose State once and makes
 * at most one call, with no suspension, so the work is done before invoke returns.
 */
package app.ride6;

import posture.calibration.CalibrationViewModel;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import androidx.compose.runtime.State;
import androidx.compose.runtime.MutableState;
import kotlinx.coroutines.CoroutineScope;

public final class PostureResetCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
  public final CalibrationViewModel session;
  public final State uiState;

  public PostureResetCoroutine(CalibrationViewModel session, MutableState uiState, Continuation completion) {
    super(2, completion);
    this.session = session;
    this.uiState = uiState;
  }

  @Override
  public final Continuation create(Object arg3, Continuation arg4) {
    return (Continuation)new PostureResetCoroutine(this.session, (MutableState) this.uiState, arg4);
  }

  /**
   * Creates a new instance tied to the supplied continuation, runs its body immediately and
   * returns Unit whatever the body yields.
   */
  @Override
  public final Object invoke(Object arg3, Object arg4) {
    PostureResetCoroutine coroutine = (PostureResetCoroutine)this.create((CoroutineScope)arg3, (Continuation)arg4);
    Unit unit = Unit.INSTANCE;
    coroutine.invokeSuspend(unit);
    return unit;
  }

  @Override
  public final Object invokeSuspend(Object arg3) {
    CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
    kotlin.ResultKt.throwOnFailure(arg3);
    int flag = RideScreenKt.defaultFlag;
    // A uiState value that is not a FreeRideUiState throws ClassCastException here.
    if (((FreeRideUiState) this.uiState.getValue()).getPostureCalibrationRequired()) {
      this.session.startPostureCalibration();
    }

    return Unit.INSTANCE;
  }
}
