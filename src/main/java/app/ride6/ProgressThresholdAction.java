/*
 * Finishes a drag gesture. It fires onReached when the scroll offset has gone far enough, then
 * clears the trigger flag and rewinds the offset to zero every time.
 */
package app.ride6;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import androidx.compose.runtime.MutableState;
import androidx.compose.runtime.MutableFloatState;

public final class ProgressThresholdAction implements Function0 {
  public final float threshold;
  public final Function0 onReached;
  public final MutableFloatState scrollState;
  public final MutableState hasTriggered;

  public ProgressThresholdAction(float threshold, Function0 onReached, MutableFloatState scrollState, MutableState hasTriggered) {
    this.threshold = threshold;
    this.onReached = onReached;
    this.scrollState = scrollState;
    this.hasTriggered = hasTriggered;
  }

  /**
   * Example: a threshold of 200 puts the cut at 170, so an offset of 170 fires and 169 does not. A
   * threshold of 0 or below never fires. The reset below runs whether or not it fired.
   */
  @Override
  public final Object invoke() {
    int flag = RideScreenKt.defaultFlag;
    MutableFloatState scroll = this.scrollState;
    float offset = scroll.getFloatValue();
    float limit = this.threshold;
    // Fire once the offset reaches 85% of the threshold.
    if (limit > 0f && offset >= limit * 0.85f) {
      this.onReached.invoke();
    }

    this.hasTriggered.setValue(Boolean.FALSE);
    scroll.setFloatValue(0f);
    return Unit.INSTANCE;
  }
}
