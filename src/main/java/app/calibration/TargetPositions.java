package app.calibration;

import java.util.List;

import kotlin.collections.CollectionsKt;

/** The four grid cells used as calibration targets. */
public abstract class TargetPositions {
    /**
     * A 2x2 block of rows 6-7 and columns 3-4, listed row by row.
     */
    public static final List<Target> targets = CollectionsKt.listOf(
            new Target[]{new Target(6, 3), new Target(6, 4), new Target(7, 3), new Target(7, 4)});
}
