/*
 * Runs a clearing step on the ride view model and then the next action: clearStatus for variant 0,
 * clearErrors for any other variant.
 */
package app.ride6;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class SequencedAction implements Function0 {
  public final int variant;
  public final RideViewModel owner;
  public final Function0 next;

  public SequencedAction(RideViewModel owner, Function0 next, int variant) {
    this.variant = variant;
    this.owner = owner;
    this.next = next;
  }

  @Override
  public final Object invoke() {
    switch (variant) {
      case 0: {
        owner.clearStatus();
        // next runs only after the clear has returned, so it sees the cleared owner.
        next.invoke();
        return Unit.INSTANCE;
      }
      default: {
        owner.clearErrors();
        next.invoke();
        return Unit.INSTANCE;
      }
    }
  }
}
