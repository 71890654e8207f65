/*
 * Restores a previous ride, restarts it from the given device state, and records the result in the
 * ride view model's state flow. The three view model calls share one try block, and any Throwable
 * they throw becomes a Result.Failure instead of escaping. On success, the state is rewritten
 * through FreeRideUiState.copy with default values. On failure, the copy carries the exception's
 * message and one flag set to true. Both writes use a compare-and-set loop so a concurrent update
 * is not lost.
 */
package app.ride6;

import kotlin.Result;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import app.ride2.DeviceState;
import app.ride2.RideSessionPresentation;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.flow.MutableStateFlow;

public final class StartRouteCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
  public Object scope;
  public final RideViewModel viewModel;
  public final RideSessionPresentation screen;
  public final DeviceState session;

  public StartRouteCoroutine(RideViewModel viewModel, RideSessionPresentation screen, DeviceState session, Continuation completion) {
    super(2, completion);
    this.viewModel = viewModel;
    this.screen = screen;
    this.session = session;
  }

  /**
   * Besides binding the new continuation, it keeps the receiving scope in the scope field.
   */
  @Override
  public final Continuation create(Object arg4, Continuation arg5) {
    RideSessionPresentation presentation = this.screen;
    DeviceState state = this.session;
    StartRouteCoroutine coroutine = new StartRouteCoroutine(this.viewModel, presentation, state, arg5);
    coroutine.scope = arg4;
    return coroutine;
  }

  @Override
  public final Object invoke(Object arg1, Object arg2) {
    StartRouteCoroutine coroutine = (StartRouteCoroutine) this.create(((CoroutineScope) arg1), ((Continuation) arg2));
    Unit unit = Unit.INSTANCE;
    coroutine.invokeSuspend(unit);
    return unit;
  }

  @Override
  public final Object invokeSuspend(Object arg9) {
    Unit unit = Unit.INSTANCE;
    RideViewModel rideViewModel = this.viewModel;
    CoroutineScope coroutineScope = (CoroutineScope) this.scope;
    CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
    kotlin.ResultKt.throwOnFailure(arg9);
    RideSessionPresentation presentation = this.screen;
    DeviceState state = this.session;

    // Nothing is rolled back. If setManualStart or onRideStateChanged throws, the restored record
    // and any earlier effects stay in place and only the failure is recorded.
    Object outcome;
    try {
      rideViewModel.restoreRecord(presentation);
      rideViewModel.setManualStart(true);
      rideViewModel.onRideStateChanged(state, null);
      outcome = unit;
    } catch (Throwable error) {
      outcome = kotlin.ResultKt.createFailure(error);
    }

    if (!(outcome instanceof Result.Failure)) {
      MutableStateFlow rideState = rideViewModel.getUiState();
      Object current;
      Object updated;
      do {
        current = rideState.getValue();
        updated = FreeRideUiState.copy((FreeRideUiState) current, null, null, false, null, false, false, false, 0, 0, false, false, false, false, false, false, false, false, false, false, false, false, null, false, 8126463);
      } while (!rideState.compareAndSet(current, updated));
    }

    // Exactly one of the two writes runs, because outcome is either Unit or a Result.Failure.
    Throwable failure = outcome instanceof Result.Failure ? ((Result.Failure) outcome).exception : null;
    if (failure != null) {
      MutableStateFlow rideState = rideViewModel.getUiState();
      Object current;
      FreeRideUiState currentState;
      String message;
      do {
        current = rideState.getValue();
        currentState = (FreeRideUiState) current;
        message = failure.getMessage();
        // An exception without a message, such as a bare RuntimeException, falls back to the fixed
        // text below, so this path never stores a null message.
        if (message == null) {
          message = "恢复上次骑行失败";
        }
      } while (!rideState.compareAndSet(current, FreeRideUiState.copy(currentState, null, message, false, null, false, false, false, 0, 0, false, false, false, false, false, false, false, false, true, false, false, false, null, false, 7995389)));
    }

    return unit;
  }
}
