package app.ride6;

import R3.Unit;
import app.ride2.OverlayViewModel;
import functional.Function1;
import k2.A_2;
import m0.M0_2;
import m0.T_2;
import o4.g_2;
import posture.calibration.CalibrationViewModel;
import posture.calibration.PostureCalibrationUiState;

public final class UrlSubmitAction implements Function1 {
  public final OverlayViewModel screen;
  public final CalibrationViewModel session;
  public final RideViewModel viewModel;
  public final Function1 onSubmit;
  public final A_2 navigator;
  public final M0_2 uiState;

  public UrlSubmitAction(OverlayViewModel screen, CalibrationViewModel session, RideViewModel viewModel, Function1 onSubmit, A_2 navigator, T_2 uiState) {
    this.screen = screen;
    this.session = session;
    this.viewModel = viewModel;
    this.onSubmit = onSubmit;
    this.navigator = navigator;
    this.uiState = uiState;
  }

  @Override
  public final Object invoke(Object arg6) {
    String text = (String) arg6;
    // The overlay is dismissed on every submit, before the text is examined.
    this.screen.overlay.dismiss();
    // A visible calibration is ended and pending state cleared even when the text is then
    // rejected.
    if (((PostureCalibrationUiState) this.uiState.getValue()).visible) {
      this.session.endRide();
      this.viewModel.clearPendingState();
    }

    // Null text never reaches onSubmit; it goes to navigator.l() instead.
    if (text != null && !g_2.y0(text)) {
      this.onSubmit.invoke(text);
    } else {
      this.navigator.l();
    }

    return Unit.INSTANCE;
  }
}
