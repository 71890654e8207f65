package app.download;

import java.util.List;

import functional.BinaryFunction;

import m0.ComposerKt;

import R3.Unit;

import app.ble.rules.Modifier;

/**
 * Holds the arguments of one RangeChart call so a recomposition repeats it unchanged.
 */
public final class RideListLambda implements BinaryFunction {
    public final List values;
    public final float minValue;
    public final float maxValue;
    public final List labels;
    public final List colors;
    public final Modifier modifier;
    public final int changed;

    public RideListLambda(List values, float minValue, float maxValue, List labels, List colors, Modifier modifier, int changed) {
        this.values = values;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.labels = labels;
        this.colors = colors;
        this.modifier = modifier;
        this.changed = changed;
    }

    /**
     * obj2 is ignored. The low bit is set on changed before updateChangedFlags.
     */
    public final Object invoke(Object obj, Object obj2) {
        int changedFlags;
        m0.Composer composer = (m0.Composer) obj;
        changedFlags = this.changed;
        int updatedFlags = ComposerKt.updateChangedFlags(changedFlags | 1);
        RideComposables.RangeChart(this.values, this.minValue, this.maxValue, this.labels, this.colors, this.modifier, composer, updatedFlags);
        return Unit.INSTANCE;
    }
}
