package app.ride6;

import H0.b_2;
import I0.f_2;
import R3.Unit;
import functional.Function2;
import k0.J_2;
import m0.p_2;
import app.ble.rules.l_2;

public final class LabelWrapper implements Function2 {
  public final int kind;
  public final Object owner;
  public final String text;
  public final long color;

  public LabelWrapper(Object owner, String text, long color, int kind) {
    this.kind = kind;
    this.owner = owner;
    this.text = text;
    this.color = color;
  }

  @Override
  public final Object invoke(Object arg1, Object arg2) {
    p_2 composer;
    // Kind 0 needs owner as f_2 and passes no modifier; other kinds need b_2 and a fixed 18
    // modifier. A wrong owner type throws ClassCastException.
    switch (this.kind) {
      case 0: {
        composer = (p_2) arg1;
        // U() replaces drawing only when the low two bits equal 2 and G() returns true.
        if (((((Integer) arg2).intValue() & 3) == 2 && composer.G())) {
          composer.U();
        } else {
          J_2.b(((f_2) this.owner), this.text, null, this.color, composer, 0, 4);
        }

        return Unit.INSTANCE;
      }
      default: {
        composer = (p_2) arg1;
        if (((((Integer) arg2).intValue() & 3) == 2 && composer.G())) {
          composer.U();
        } else {
          l_2 modifier = androidx.compose.foundation.layout.c_2.k(y0.i.b, 18);
          J_2.a(((b_2) this.owner), this.text, modifier, this.color, composer, 384);
        }

        return Unit.INSTANCE;
      }
    }
  }
}
