package app.ride6;

import posture.calibration.CalibrationViewModel;
import R3.Unit;
import V3.Continuation;
import W3.CoroutineSingletons;
import X3.SuspendLambda;
import functional.Function2;
import m0.M0_2;
import m0.T_2;
import q4.CoroutineScope;

public final class PostureResetCoroutine extends SuspendLambda implements Function2 {
  public final CalibrationViewModel session;
  public final M0_2 uiState;

  public PostureResetCoroutine(CalibrationViewModel session, T_2 uiState, Continuation completion) {
    super(2, completion);
    this.session = session;
    this.uiState = uiState;
  }

  @Override
  public final Continuation create(Object arg3, Continuation arg4) {
    return (Continuation)new PostureResetCoroutine(this.session, (T_2) this.uiState, arg4);
  }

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
    W4.l_2.I(arg3);
    int flag = RideScreenKt.defaultFlag;
    // Reads the passed state once, when the coroutine runs; a later change to
    // postureCalibrationRequired does not start calibration here.
    if (((FreeRideUiState) this.uiState.getValue()).postureCalibrationRequired) {
      this.session.startPostureCalibration();
    }

    return Unit.INSTANCE;
  }
}
