/*
 * Two reset paths, chosen by variant. Variant 0 ends the ride on the calibration view model,
 * rewrites the ride UI state through FreeRideUiState.copy, drops previousRideState, clears pending
 * state and reloads the route. Any other variant resets calibration only. It points the heartbeat
 * coordinator at DismissDirection.NONE, replaces the calibration UI state with an all-false one
 * and clears the ride view model's pending state.
 */
package app.ride6;

import kotlin.Unit;
import app.ride2.DismissDirection;
import kotlin.jvm.functions.Function0;
import posture.calibration.CalibrationViewModel;
import posture.calibration.PostureCalibrationUiState;
import kotlinx.coroutines.flow.MutableStateFlow;

public final class ResetAction implements Function0 {
  public final int variant;
  public final CalibrationViewModel session;
  public final RideViewModel viewModel;

  public ResetAction(CalibrationViewModel session, RideViewModel viewModel, int variant) {
    this.variant = variant;
    this.session = session;
    this.viewModel = viewModel;
  }

  @Override
  public final Object invoke() {
    switch (variant) {
      case 0: {
        this.session.endRide();
        RideViewModel rideViewModel = this.viewModel;
        MutableStateFlow rideState = rideViewModel.getUiState();
        Object current;
        Object updated;
        // Retry until the state update is applied atomically.
        do {
          current = rideState.getValue();
          FreeRideUiState currentState = (FreeRideUiState) current;
          updated = FreeRideUiState.copy(currentState, null, null, false, null, false, false, false, 0, 0, false, false, false, false, false, false, false, false, false, false, false, false, null, false, 8368127);
        } while (!rideState.compareAndSet(current, updated));

        // Cleared before loadRoute runs, so the reload never sees the old previousRideState.
        rideViewModel.previousRideState = null;
        // The calibration was left: nothing waits for it any more, as in every other variant.
        rideViewModel.clearPendingState();
        rideViewModel.loadRoute();
        return Unit.INSTANCE;
      }
      default: {
        CalibrationViewModel calibration = this.session;
        calibration.getClass();
        calibration.getHeartbeatCalibrationFlowCoordinator().setActivePage(DismissDirection.NONE);
        // Five false flags and a null last field. This value replaces the flow's content outright,
        // not through a compare-and-set loop.
        PostureCalibrationUiState resetState = new PostureCalibrationUiState(false, false, false, false, false, null);
        MutableStateFlow calibrationState = calibration.getUiState();
        calibrationState.getClass();
        calibrationState.setValue(resetState);
        this.viewModel.clearPendingState();
        return Unit.INSTANCE;
      }
    }
  }
}
