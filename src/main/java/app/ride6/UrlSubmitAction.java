/*
 * Handles text submitted from the ride screen's overlay. It first marks the overlay paused and, if
 * the posture calibration UI is visible, ends the ride and clears pending state. It then either
 * passes the text on or navigates back.
 */
package app.ride6;

import kotlin.Unit;
import app.ride2.OverlayViewModel;
import kotlin.jvm.functions.Function1;
import androidx.navigation.NavHostController;
import androidx.compose.runtime.State;
import androidx.compose.runtime.MutableState;
import kotlin.text.StringsKt;
import posture.calibration.CalibrationViewModel;
import posture.calibration.PostureCalibrationUiState;

public final class UrlSubmitAction implements Function1 {
  public final OverlayViewModel screen;
  public final CalibrationViewModel session;
  public final RideViewModel viewModel;
  public final Function1 onSubmit;
  public final NavHostController navigator;
  public final State uiState;

  public UrlSubmitAction(OverlayViewModel screen, CalibrationViewModel session, RideViewModel viewModel, Function1 onSubmit, NavHostController navigator, MutableState uiState) {
    this.screen = screen;
    this.session = session;
    this.viewModel = viewModel;
    this.onSubmit = onSubmit;
    this.navigator = navigator;
    this.uiState = uiState;
  }

  /**
   * Pausing and the calibration teardown happen before the branch, so they run even when the
   * result is only a back navigation.
   */
  @Override
  public final Object invoke(Object arg6) {
    String text = (String) arg6;
    this.screen.getOverlay().markPaused();
    if (((PostureCalibrationUiState) this.uiState.getValue()).getVisible()) {
      this.session.endRide();
      this.viewModel.clearPendingState();
    }

    // Null text never reaches onSubmit; it goes to navigator.popBackStack() instead.
    if (text != null && !StringsKt.isBlank(text)) {
      this.onSubmit.invoke(text);
    } else {
      this.navigator.popBackStack();
    }

    return Unit.INSTANCE;
  }
}
