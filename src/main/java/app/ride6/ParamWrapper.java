package app.ride6;

import R3.Unit;
import functional.Function0;
import functional.Function2;
import m0.p_2;
import m0.q_2;
import app.ble.rules.l_2;

public final class ParamWrapper implements Function2 {
  public final int kind;
  public final Object subject;
  public final boolean flag;
  public final Object payload;
  public final int bits;

  public ParamWrapper(Object subject, boolean flag, Object payload, int bits, int kind) {
    this.kind = kind;
    this.subject = subject;
    this.flag = flag;
    this.payload = payload;
    this.bits = bits;
  }

  @Override
  public final Object invoke(Object arg1, Object arg2) {
    p_2 composer = (p_2) arg1;
    Integer changed = (Integer) arg2;
    // Kind 0 needs subject as String and payload as Function0; other kinds need RideStatus and
    // l_2. A mismatch throws ClassCastException.
    switch (this.kind) {
      case 0: {
        changed.intValue();
        RideScreenKt.ToggleChip(((String) this.subject), this.flag, ((Function0) this.payload), composer, q_2.V(this.bits | 1));
        return Unit.INSTANCE;
      }
      default: {
        changed.getClass();
        PlaybackControlKt.PlayPauseButton(((RideStatus) this.subject), this.flag, ((l_2) this.payload), composer, q_2.V(this.bits | 1));
        return Unit.INSTANCE;
      }
    }
  }
}
