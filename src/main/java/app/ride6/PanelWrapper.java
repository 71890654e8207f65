/*
 * Holds every argument of RideScreenKt.RideStatusCard and replays that call for a given Composer.
 * The card receives the route snapshot, the session status, an enabled flag, two pixel sizes, four
 * callbacks, a swipe spec and a modifier. Two flag words travel with it: flags gets its lowest bit
 * set before updateChangedFlags, and mask is converted as it is.
 */
package app.ride6;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.ui.Modifier;

public final class PanelWrapper implements Function2 {
  public final int kind;
  public final FreeRideSnapshot route;
  public final RideStatus session;
  public final boolean enabled;
  public final int widthPx;
  public final int heightPx;
  public final Function0 leading;
  public final Function0 center;
  public final Function0 trailing;
  public final Function0 bottom;
  public final PageSwitchSwipeSpec uiState;
  public final Modifier modifier;
  public final int flags;
  public final int mask;

  /**
   * The arguments map in order to the fields from route through mask, with kind taken from the
   * last argument.
   */
  public PanelWrapper(FreeRideSnapshot arg14, RideStatus arg15, boolean arg16, int arg17, int arg18, Function0 arg19, Function0 arg20, Function0 arg21, Function0 arg22, PageSwitchSwipeSpec arg23, Modifier arg24, int arg25, int arg26, int arg27) {
    this.kind = arg27;
    this.route = arg14;
    this.session = arg15;
    this.enabled = arg16;
    this.widthPx = arg17;
    this.heightPx = arg18;
    this.leading = arg19;
    this.center = arg20;
    this.trailing = arg21;
    this.bottom = arg22;
    this.uiState = arg23;
    this.modifier = arg24;
    this.flags = arg25;
    this.mask = arg26;
  }

  @Override
  public final Object invoke(Object arg13, Object arg14) {
    // Both branches make the identical RideStatusCard call, so the kind value does not change what
    // is drawn.
    switch (this.kind) {
      case 0: {
        Composer composer = (Composer) arg13;
        ((Integer) arg14).intValue();
        // Unlike flags, mask goes to updateChangedFlags without its lowest bit being set.
        RideScreenKt.RideStatusCard(this.route, this.session, this.enabled, this.widthPx, this.heightPx, this.leading, this.center, this.trailing, this.bottom, this.uiState, this.modifier, composer, RecomposeScopeImplKt.updateChangedFlags(this.flags | 1), RecomposeScopeImplKt.updateChangedFlags(this.mask));
        break;
      }
      default: {
        Composer composer = (Composer) arg13;
        ((Integer) arg14).intValue();
        RideScreenKt.RideStatusCard(this.route, this.session, this.enabled, this.widthPx, this.heightPx, this.leading, this.center, this.trailing, this.bottom, this.uiState, this.modifier, composer, RecomposeScopeImplKt.updateChangedFlags(this.flags | 1), RecomposeScopeImplKt.updateChangedFlags(this.mask));
      }
    }

    return Unit.INSTANCE;
  }
}
