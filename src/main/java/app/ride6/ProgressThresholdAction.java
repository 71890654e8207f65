package app.ride6;

import R3.Unit;
import functional.Function0;
import m0.T_2;
import m0.X_2;

public final class ProgressThresholdAction implements Function0 {
  public final float threshold;
  public final Function0 onReached;
  public final X_2 scrollState;
  public final T_2 hasTriggered;

  public ProgressThresholdAction(float threshold, Function0 onReached, X_2 scrollState, T_2 hasTriggered) {
    this.threshold = threshold;
    this.onReached = onReached;
    this.scrollState = scrollState;
    this.hasTriggered = hasTriggered;
  }

  @Override
  public final Object invoke() {
    int flag = PlaybackControlKt.defaultFlag;
    X_2 scroll = this.scrollState;
    float offset = scroll.h();
    // Example: threshold 200 fires from offset 170; a zero or negative threshold never fires.
    float limit = this.threshold;
    // Fire once the offset reaches 85% of the threshold.
    if (limit > 0f && offset >= limit * 0.85f) {
      this.onReached.invoke();
    }

    // These two lines run whether or not onReached fired.
    this.hasTriggered.setValue(Boolean.FALSE);
    scroll.i(0f);
    return Unit.INSTANCE;
  }
}
