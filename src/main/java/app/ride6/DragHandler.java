/*
 * Handles drag deltas. Once movement on either axis passes a fixed distance, it marks the gesture
 * as dragged. From then on it adds each horizontal delta to a shared float, kept between zero and
 * slop, and consumes the pointer change so it is not handled again.
 */
package app.ride6;

import androidx.compose.ui.geometry.Offset;
import androidx.compose.ui.input.pointer.PointerInputChange;
import kotlin.ranges.RangesKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import androidx.compose.runtime.MutableState;
import androidx.compose.runtime.MutableFloatState;

public final class DragHandler implements Function2 {
  public final float slop;
  public final MutableState dragged;
  public final MutableFloatState scroll;

  public DragHandler(float slop, MutableState dragged, MutableFloatState scroll) {
    this.slop = slop;
    this.dragged = dragged;
    this.scroll = scroll;
  }

  @Override
  public final Object invoke(Object arg11, Object arg12) {
    PointerInputChange change = (PointerInputChange) arg11;
    Offset dragAmount = (Offset) arg12;

    float absX = Math.abs(RideScreenKt.offsetX(dragAmount));
    MutableState draggedRef = this.dragged;
    Offset packed = dragAmount;
    // Start dragging once either axis moves more than 8 px.
    if (absX > 8f || Math.abs(RideScreenKt.offsetY(packed)) > 8f) {
      int flag = RideScreenKt.defaultFlag;
      draggedRef.setValue(Boolean.TRUE);
    }

    int flag = RideScreenKt.defaultFlag;
    // This class only ever sets dragged to true, so once it is set, every later delta scrolls
    // until other code resets it.
    if ((Boolean) draggedRef.getValue()) {
      MutableFloatState scrollStateRef = this.scroll;
      float current = scrollStateRef.getFloatValue();
      // Example: current 50, delta +30 and slop 60 give 80, which is clamped to 60. A delta of -70
      // from 50 gives -20, which is clamped to 0.
      scrollStateRef.setFloatValue(RangesKt.coerceIn(RideScreenKt.offsetX(packed) + current, 0f, this.slop));
      change.consume();
    }

    return Unit.INSTANCE;
  }
}
