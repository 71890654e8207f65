package app.download;

import androidx.lifecycle.Lifecycle;

// Maps Lifecycle.Event ordinals to the case numbers of a switch over the event.
public abstract class LifecycleSwitchMap {
    public static final int[] $SwitchMap$androidx$lifecycle$Lifecycle$Event;

    static {
        // The array is sized from the runtime enum, so every ordinal indexes it. Events without a
        // mapping stay 0.
        int[] caseIndices = new int[Lifecycle.Event.values().length];
        // If a constant is missing at runtime, the error is swallowed and its slot simply stays 0.
        try {
            caseIndices[Lifecycle.Event.ON_PAUSE.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            caseIndices[Lifecycle.Event.ON_RESUME.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$androidx$lifecycle$Lifecycle$Event = caseIndices;
    }
}
