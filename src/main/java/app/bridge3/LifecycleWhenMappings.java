/*
 * Lookup table from Lifecycle.Event ordinals to switch case numbers: ON_PAUSE maps to 1, ON_RESUME
 * to 2, and every other event stays 0.
 */
package app.bridge3;

import androidx.lifecycle.Lifecycle;

public abstract class LifecycleWhenMappings {
    public static final int[] $SwitchMap$androidx$lifecycle$Lifecycle$Event;

    static {
        int[] mapping = new int[Lifecycle.Event.values().length];
        // Each entry is guarded, so a constant missing from the runtime enum leaves its slot 0
        // instead of failing class initialization.
        try {
            mapping[Lifecycle.Event.ON_PAUSE.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            mapping[Lifecycle.Event.ON_RESUME.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$androidx$lifecycle$Lifecycle$Event = mapping;
    }
}
