/*
 * Stores the arguments of RideScreenKt.RideScreen, including the navigation controller, the ride
 * request, four callbacks and the view model, and re-issues that call when invoked with a
 * Composer. The whole ride screen can thus be drawn again from a two-argument function that needs
 * no other input.
 */
package app.ride6;

import kotlin.Unit;
import app.navigation.RouteRideRequest;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import androidx.navigation.NavHostController;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

public final class RouteStartPanel implements Function2 {
  public final NavHostController navigator;
  public final RouteRideRequest layout;
  public final boolean enabled;
  public final Function1 onSubmit;
  public final Function0 onCancel;
  public final Function0 onRetry;
  public final Function0 onSkip;
  public final RideViewModel viewModel;
  public final int flags;

  public RouteStartPanel(NavHostController navigator, RouteRideRequest layout, boolean enabled, Function1 onSubmit, Function0 onCancel, Function0 onRetry, Function0 onSkip, RideViewModel viewModel, int flags) {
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

  /**
   * The Integer argument is only null-checked through getClass. flags reaches RideScreen through
   * updateChangedFlags after its lowest bit is set.
   */
  @Override
  public final Object invoke(Object arg13, Object arg14) {
    Composer composer = (Composer) arg13;
    ((Integer) arg14).getClass();
    RideScreenKt.RideScreen(this.navigator, this.layout, this.enabled, this.onSubmit, this.onCancel, this.onRetry, this.onSkip, this.viewModel, composer, RecomposeScopeImplKt.updateChangedFlags(this.flags | 1));
    return Unit.INSTANCE;
  }
}
