package app.ride6;

import R3.Unit;
import app.navigation.RouteRideRequest;
import functional.Function0;
import functional.Function1;
import functional.Function2;
import k2.A_2;
import m0.p_2;
import m0.q_2;

/**
 * Forwards every stored field plus the composer to RideScreen by position, so field order must
 * match its parameter list.
 */
public final class RouteStartPanel implements Function2 {
  public final A_2 navigator;
  public final RouteRideRequest layout;
  public final boolean enabled;
  public final Function1 onSubmit;
  public final Function0 onCancel;
  public final Function0 onRetry;
  public final Function0 onSkip;
  public final RideViewModel viewModel;
  public final int flags;

  public RouteStartPanel(A_2 navigator, RouteRideRequest layout, boolean enabled, Function1 onSubmit, Function0 onCancel, Function0 onRetry, Function0 onSkip, RideViewModel viewModel, int flags) {
    this.navigator = navigator;
    this.layout = layout;
    this.enabled = enabled;
    this.onSubmit = onSubmit;
    this.onCancel = onCancel;
    this.onRetry = onRetry;
    this.onSkip = onSkip;
    this.viewModel = viewModel;
    this.flags = flags;
  }

  @Override
  public final Object invoke(Object arg13, Object arg14) {
    // The Integer argument is only null-checked through getClass; flags gets its lowest bit set
    // before the call.
    p_2 composer = (p_2) arg13;
    ((Integer) arg14).getClass();
    RideScreenKt.RideScreen(this.navigator, this.layout, this.enabled, this.onSubmit, this.onCancel, this.onRetry, this.onSkip, this.viewModel, composer, q_2.V(this.flags | 1));
    return Unit.INSTANCE;
  }
}
