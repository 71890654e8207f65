package app.ride6;

import D0.c_2;
import N2.f_2;
import O0.s_2;
import R3.Unit;
import functional.Function2;
import m0.T_2;
import m0.X_2;

public final class DragHandler implements Function2 {
  public final float slop;
  public final T_2 dragged;
  public final X_2 scroll;

  public DragHandler(float slop, T_2 dragged, X_2 scroll) {
    this.slop = slop;
    this.dragged = dragged;
    this.scroll = scroll;
  }

  @Override
  public final Object invoke(Object arg11, Object arg12) {
    s_2 change = (s_2) arg11;
    c_2 dragAmount = (c_2) arg12;

    // The test is strict, so a move of exactly 8 px does not start dragging.
    float absX = Math.abs(c_2.d(dragAmount.a));
    T_2 draggedRef = this.dragged;
    long packed = dragAmount.a;
    // Start dragging once either axis moves more than 8 px.
    if (absX > 8f || Math.abs(c_2.e(packed)) > 8f) {
      int flag = PlaybackControlKt.defaultFlag;
      draggedRef.setValue(Boolean.TRUE);
    }

    int flag = PlaybackControlKt.defaultFlag;
    // dragged is only ever set true here, so once set, even small moves keep changing the offset.
    if ((Boolean) draggedRef.getValue()) {
      X_2 scrollStateRef = this.scroll;
      float current = scrollStateRef.h();
      // Only the axis behind absX adds to the offset; 0 and slop are passed as bounds.
      scrollStateRef.i(f_2.x(c_2.d(packed) + current, 0f, this.slop));
      change.a();
    }

    return Unit.INSTANCE;
  }
}
