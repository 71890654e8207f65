/*
 * Replays one of two small composables with stored arguments: ToggleChip for kind 0 and
 * PlayPauseButton for any other kind. subject and payload are typed as Object so one class can
 * hold the arguments of either call. flag passes to both unchanged, and bits gets its lowest bit
 * set.
 */
package app.ride6;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.ui.Modifier;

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
    Composer composer = (Composer) arg1;
    Integer changed = (Integer) arg2;
    // Kind 0 needs subject as String and payload as Function0; other kinds need RideStatus and
    // Modifier. A mismatch throws ClassCastException.
    switch (this.kind) {
      case 0: {
        // The changed argument is only unboxed here, and only null-checked with getClass in the
        // other branch; its value is never used.
        changed.intValue();
        RideScreenKt.ToggleChip(((String) this.subject), this.flag, ((Function0) this.payload), composer, RecomposeScopeImplKt.updateChangedFlags(this.bits | 1));
        return Unit.INSTANCE;
      }
      default: {
        changed.getClass();
        PlaybackControlKt.PlayPauseButton(((RideStatus) this.subject), this.flag, ((Modifier) this.payload), composer, RecomposeScopeImplKt.updateChangedFlags(this.bits | 1));
        return Unit.INSTANCE;
      }
    }
  }
}
