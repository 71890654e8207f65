package app.ride6;

import I0.f_2;
import R3.Unit;
import functional.Function0;
import functional.Function2;
import m0.p_2;
import m0.q_2;

public final class ActionWrapper implements Function2 {
  public final f_2 icon;
  public final String label;
  public final Function0 onClick;
  public final long color;
  public final int flags;
  public final int bits;

  public ActionWrapper(f_2 icon, String label, Function0 onClick, long color, int flags, int bits) {
    this.icon = icon;
    this.label = label;
    this.onClick = onClick;
    this.color = color;
    this.flags = flags;
    this.bits = bits;
  }

  @Override
  public final Object invoke(Object arg12, Object arg13) {
    p_2 composer = (p_2) arg12;
    ((Integer) arg13).intValue();
    // flags always has its lowest bit set; bits passes through untouched. The Integer argument
    // must be non-null.
    RideScreenKt.IconTextButton(this.icon, this.label, this.onClick, this.color, composer, q_2.V(this.flags | 1), this.bits);
    return Unit.INSTANCE;
  }
}
