/*
 * Captures the arguments of a RideStatCard call so the composition can re-run it. RideStatCard
 * takes two flag words. invoke casts its first argument to the Composer, ignores the second, and
 * re-invokes the card with the eleven stored values in constructor order.
 */
package app.download;

import G3.ModifierHolder;

import functional.BinaryFunction;

import functional.Thunk;

import m0.ComposerKt;

import R3.Unit;

import app.ble.rules.Modifier;

public final class RideScreenLambda implements BinaryFunction {
    public final float strokeWidth;
    public final boolean enabled;
    public final Integer maxSpeed;
    public final int speed;
    public final boolean paused;
    public final boolean active;
    public final PackState style;
    public final Thunk onClick;
    public final ModifierHolder colors;
    public final Thunk onTap;
    public final Modifier modifier;
    public final int flags;
    public final int changed;

    public RideScreenLambda(float strokeWidth, boolean enabled, Integer maxSpeed, int speed, boolean paused, boolean active, PackState style, Thunk onClick, ModifierHolder colors, Thunk onTap, Modifier modifier, int flags, int changed) {
        this.strokeWidth = strokeWidth;
        this.enabled = enabled;
        this.maxSpeed = maxSpeed;
        this.speed = speed;
        this.paused = paused;
        this.active = active;
        this.style = style;
        this.onClick = onClick;
        this.colors = colors;
        this.onTap = onTap;
        this.modifier = modifier;
        this.flags = flags;
        this.changed = changed;
    }

    public final Object invoke(Object obj, Object obj2) {
        int changedFlags;
        m0.Composer composer = (m0.Composer) obj;
        // Only the first flag word gets its lowest bit set.
        int updatedFlags = ComposerKt.updateChangedFlags(this.flags | 1);
        changedFlags = this.changed;
        // The second word, changed, goes through updateChangedFlags without extra bits and comes
        // after the first word.
        RideComposables.RideStatCard(this.strokeWidth, this.enabled, this.maxSpeed, this.speed, this.paused, this.active, this.style, this.onClick, this.colors, this.onTap, this.modifier, composer, updatedFlags, ComposerKt.updateChangedFlags(changedFlags));
        return Unit.INSTANCE;
    }
}
