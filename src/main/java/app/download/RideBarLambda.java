/*
 * Captures the arguments of a SpeedGauge call so the composition can re-run it. invoke casts its
 * first argument to the Composer, ignores the second, and passes the captured flags with the
 * lowest bit set through updateChangedFlags.
 */
package app.download;

import functional.BinaryFunction;

import m0.ComposerKt;

import R3.Unit;

import app.ble.rules.Modifier;

public final class RideBarLambda implements BinaryFunction {
    public final float width;
    public final Modifier modifier;
    public final float height;
    public final int changed;

    public RideBarLambda(float width, float height, int changed, Modifier modifier) {
        this.width = width;
        this.modifier = modifier;
        this.height = height;
        this.changed = changed;
    }

    public final Object invoke(Object obj, Object obj2) {
        int changedFlags;
        m0.Composer composer = (m0.Composer) obj;
        changedFlags = this.changed;
        // The argument order differs from the constructor: modifier goes between width and height.
        RideComposables.SpeedGauge(this.width, this.modifier, this.height, composer, ComposerKt.updateChangedFlags(changedFlags | 1));
        return Unit.INSTANCE;
    }
}
