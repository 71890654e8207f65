package app.ride6;

import R3.Unit;
import functional.Function0;
import functional.Function2;
import m0.p_2;
import m0.q_2;
import app.ble.rules.l_2;

/**
 * Forwards session, size and three callbacks to RideControlButtons by position; width comes before
 * height.
 */
public final class ButtonWrapper implements Function2 {
  public final RideStatus session;
  public final boolean enabled;
  public final int width;
  public final int height;
  public final Function0 onLeft;
  public final Function0 onRight;
  public final Function0 onBottom;
  public final l_2 modifier;
  public final int flags;

  public ButtonWrapper(RideStatus session, boolean enabled, int width, int height, Function0 onLeft, Function0 onRight, Function0 onBottom, l_2 modifier, int flags) {
    this.session = session;
    this.enabled = enabled;
    this.width = width;
    this.height = height;
    this.onLeft = onLeft;
    this.onRight = onRight;
    this.onBottom = onBottom;
    this.modifier = modifier;
    this.flags = flags;
  }

  @Override
  public final Object invoke(Object arg2, Object arg3) {
    p_2 composer = (p_2) arg2;
    ((Integer) arg3).getClass();
    // flags always has its lowest bit set here; a null Integer argument throws before the call.
    RideScreenKt.RideControlButtons(this.session, this.enabled, this.width, this.height, this.onLeft, this.onRight, this.onBottom, this.modifier, composer, q_2.V(this.flags | 1));
    return Unit.INSTANCE;
  }
}
