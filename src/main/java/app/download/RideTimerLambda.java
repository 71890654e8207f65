/*
 * Captures the arguments of a LabeledValue call so the composition can re-run it. invoke casts its
 * first argument to the Composer, ignores the second, and forwards the six stored values in
 * constructor order.
 */
package app.download;

import functional.BinaryFunction;

import g1.FontSpec;

import m0.ComposerKt;

import R3.Unit;

import app.ble.rules.Modifier;

public final class RideTimerLambda implements BinaryFunction {
    public final String title;
    public final int count;
    public final long startTime;
    public final long elapsed;
    public final Modifier modifier;
    public final FontSpec font;
    public final int flags;
    public final int changed;

    public RideTimerLambda(String title, int count, long startTime, long elapsed, Modifier modifier, FontSpec font, int flags, int changed) {
        this.title = title;
        this.count = count;
        this.startTime = startTime;
        this.elapsed = elapsed;
        this.modifier = modifier;
        this.font = font;
        this.flags = flags;
        this.changed = changed;
    }

    public final Object invoke(Object obj, Object obj2) {
        int changedFlags;
        m0.Composer composer = (m0.Composer) obj;
        changedFlags = this.flags;
        // Here flags gets the lowest bit and goes through updateChangedFlags, while changed is
        // passed raw as the final argument; in RideScreenLambda, both flag words go through
        // updateChangedFlags.
        RideComposables.LabeledValue(this.title, this.count, this.startTime, this.elapsed, this.modifier, this.font, composer, ComposerKt.updateChangedFlags(changedFlags | 1), this.changed);
        return Unit.INSTANCE;
    }
}
