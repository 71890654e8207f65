/*
 * Captures the arguments of PlaybackControlKt.PlaybackSlider, including a nullable Float and a
 * nullable Boolean, and makes that call again each time it receives a Composer.
 */
package app.ride6;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.ui.Modifier;

public final class ContentWrapper implements Function2 {
  public final RideStatus state;
  public final boolean enabled;
  public final Function0 onBack;
  public final Function0 onConfirm;
  public final Modifier modifier;
  public final boolean isLoading;
  public final Float leadingIcon;
  public final Boolean trailingIcon;
  public final int flags;
  public final int mask;

  public ContentWrapper(RideStatus state, boolean enabled, Function0 onBack, Function0 onConfirm, Modifier modifier, boolean isLoading, Float leadingIcon, Boolean trailingIcon, int flags, int mask) {
    this.state = state;
    this.enabled = enabled;
    this.onBack = onBack;
    this.onConfirm = onConfirm;
    this.modifier = modifier;
    this.isLoading = isLoading;
    this.leadingIcon = leadingIcon;
    this.trailingIcon = trailingIcon;
    this.flags = flags;
    this.mask = mask;
  }

  /**
   * flags gets its lowest bit set and passes through updateChangedFlags, while mask reaches
   * PlaybackSlider unchanged as the last argument. The Integer argument is unboxed but unused, and
   * a null leadingIcon or trailingIcon is passed on as null.
   */
  @Override
  public final Object invoke(Object arg2, Object arg3) {
    Composer composer = (Composer) arg2;
    ((Integer) arg3).intValue();
    PlaybackControlKt.PlaybackSlider(this.state, this.enabled, this.onBack, this.onConfirm, this.modifier, this.isLoading, this.leadingIcon, this.trailingIcon, composer, RecomposeScopeImplKt.updateChangedFlags(this.flags | 1), this.mask);
    return Unit.INSTANCE;
  }
}
