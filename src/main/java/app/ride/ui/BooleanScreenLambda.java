/*
 * Holds a boolean, a callback and changed bits so that a composable call can be run again later.
 * invoke takes a composer and changed flags, then, by kind, calls either MathUtils.privacyToggle
 * with the callback as a one-argument function or ToggleSwitch.render with the callback cast to a
 * two-argument function. The changed flags passed in are unboxed and then ignored, so only the
 * stored bits shape the call.
 */
package app.ride.ui;

import app.camera.state.MathUtils;
import app.ui.ToggleSwitch;
import kotlin.Function;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

/**
 * Restart lambda for composables that take a boolean and a callback.
 * Receives (Composer, int) and re-invokes the composable chosen by kind.
 */
public final class BooleanScreenLambda implements Function2 {

    public final boolean enabled;

    public final Function callback;

    public final int changedBits;

    public final int kind;

    public BooleanScreenLambda(boolean enabled, Function callback, int changedBits, int kind) {
        this.kind = kind;
        this.enabled = enabled;
        this.callback = callback;
        this.changedBits = changedBits;
    }

    @Override
    public final Object invoke(Object composer, Object changedFlags) {
        // Kind 0 selects privacyToggle; any other kind, not only 1, falls to ToggleSwitch.render.
        switch (this.kind) {
            case 0: {
                m0.p_2 c = (m0.p_2)composer;
                ((Integer)changedFlags).intValue();
                // Bit 0 is set on the stored bits before V is applied, so every call builds the
                // same value: stored 4 becomes 5.
                int packed = m0.q_2.V(this.changedBits | 0x01);
                MathUtils.privacyToggle(
                        this.enabled,
                        (Function1)this.callback,
                        c,
                        packed);
                return Unit.INSTANCE;
            }
            default: {
                m0.p_2 c = (m0.p_2)composer;
                ((Integer)changedFlags).getClass();
                int packed = m0.q_2.V(this.changedBits | 0x01);
                // The stored callback must implement both Function2 and u0.a_2, or this cast
                // throws ClassCastException.
                u0.a_2 cb = (u0.a_2)(Function2)this.callback;
                ToggleSwitch.render(
                        this.enabled,
                        cb,
                        c,
                        packed);
                return Unit.INSTANCE;
            }
        }
    }
}
