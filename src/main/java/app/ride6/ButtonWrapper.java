/*
 * Captures every argument of RideScreenKt.RideControlButtons and replays that call each time it is
 * invoked with a Composer. Only the composer and the flag word are supplied per call. The session,
 * enabled flag, sizes, three callbacks and modifier are fixed when the object is built.
 */
package app.ride6;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.ui.Modifier;

public final class ButtonWrapper implements Function2 {
  public final RideStatus session;
  public final boolean enabled;
  public final int width;
  public final int height;
  public final Function0 onLeft;
  public final Function0 onRight;
  public final Function0 onBottom;
  public final Modifier modifier;
  public final int flags;

  public ButtonWrapper(RideStatus session, boolean enabled, int width, int height, Function0 onLeft, Function0 onRight, Function0 onBottom, Modifier modifier, int flags) {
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

  /**
   * The Integer argument is only null-checked through getClass, so a null value throws
   * NullPointerException and its value is never used. flags gets its lowest bit set and then
   * passes through updateChangedFlags.
   */
  @Override
  public final Object invoke(Object arg2, Object arg3) {
    Composer composer = (Composer) arg2;
    ((Integer) arg3).getClass();
    RideScreenKt.RideControlButtons(this.session, this.enabled, this.width, this.height, this.onLeft, this.onRight, this.onBottom, this.modifier, composer, RecomposeScopeImplKt.updateChangedFlags(this.flags | 1));
    return Unit.INSTANCE;
  }
}
