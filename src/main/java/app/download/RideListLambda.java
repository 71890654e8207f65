/*
 * Captures the arguments of a RangeChart call so the composition can re-run it. This version uses
 * the androidx Compose runtime types directly and calls RangeChart through the
 * RideComposables.INSTANCE object, not statically. The second invoke argument is ignored.
 */
package app.download;

import java.util.List;

import kotlin.jvm.functions.Function2;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import kotlin.Unit;

import androidx.compose.ui.Modifier;

public final class RideListLambda implements Function2<Object, Object, Object> {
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

    public final Object invoke(Object obj, Object obj2) {
        int changedFlags;
        Composer composer = (Composer) obj;
        changedFlags = this.changed;
        // The lowest bit is ORed into the captured flags before updateChangedFlags, and the result
        // is the last argument.
        int updatedFlags = RecomposeScopeImplKt.updateChangedFlags(changedFlags | 1);
        RideComposables.INSTANCE.RangeChart(this.values, this.minValue, this.maxValue, this.labels, this.colors, this.modifier, composer, updatedFlags);
        return Unit.INSTANCE;
    }
}
