/*
 * Captures the arguments of a TimeAxisChart call so the composition can re-run it. invoke casts
 * its first argument to the Composer and ignores the second. It then calls TimeAxisChart with the
 * stored values, and the captured flags with the lowest bit set go through updateChangedFlags.
 */
package app.download;

import java.util.List;

import functional.BinaryFunction;

import m0.ComposerKt;

import R3.Unit;

import app.ble.rules.Modifier;

public final class RideItemLambda implements BinaryFunction {
    public final String label;
    public final int iconRes;
    public final String subtitle;
    public final List items;
    public final float spacing;
    public final float padding;
    public final float elevation;
    public final List entries;
    public final Modifier modifier;
    public final int flags;

    public RideItemLambda(String label, int iconRes, String subtitle, List items, float spacing, float padding, float elevation, List entries, Modifier modifier, int flags) {
        this.label = label;
        this.iconRes = iconRes;
        this.subtitle = subtitle;
        this.items = items;
        this.spacing = spacing;
        this.padding = padding;
        this.elevation = elevation;
        this.entries = entries;
        this.modifier = modifier;
        this.flags = flags;
    }

    public final Object invoke(Object obj, Object obj2) {
        int changedFlags;
        m0.Composer composer = (m0.Composer) obj;
        changedFlags = this.flags;
        // All nine stored chart values are passed in constructor order, followed by the Composer
        // and the adjusted flags.
        RideComposables.TimeAxisChart(this.label, this.iconRes, this.subtitle, this.items, this.spacing, this.padding, this.elevation, this.entries, this.modifier, composer, ComposerKt.updateChangedFlags(changedFlags | 1));
        return Unit.INSTANCE;
    }
}
