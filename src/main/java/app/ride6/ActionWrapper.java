/*
 * Holds the arguments of one RideScreenKt.IconTextButton call and repeats that call, returning
 * Unit, each time it is invoked with a Composer.
 */
package app.ride6;

import androidx.compose.ui.graphics.vector.ImageVector;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

public final class ActionWrapper implements Function2 {
  public final ImageVector icon;
  public final String label;
  public final Function0 onClick;
  public final long color;
  public final int flags;
  public final int bits;

  public ActionWrapper(ImageVector icon, String label, Function0 onClick, long color, int flags, int bits) {
    this.icon = icon;
    this.label = label;
    this.onClick = onClick;
    this.color = color;
    this.flags = flags;
    this.bits = bits;
  }

  /**
   * The Integer argument is unboxed and ignored. flags gets its lowest bit set before it goes
   * through updateChangedFlags, while bits is passed through unchanged as the last argument.
   */
  @Override
  public final Object invoke(Object arg12, Object arg13) {
    Composer composer = (Composer) arg12;
    ((Integer) arg13).intValue();
    RideScreenKt.IconTextButton(this.icon, this.label, this.onClick, this.color, composer, RecomposeScopeImplKt.updateChangedFlags(this.flags | 1), this.bits);
    return Unit.INSTANCE;
  }
}
