/*
 * Maps each console MessageLevel ordinal to a case number for a switch: ERROR 1, WARNING 2, DEBUG
 * 3, TIP 4, and any other level stays 0.
 */
package app.webbridge;

import android.webkit.ConsoleMessage;

/**
 * Switch table from console message levels to case indexes.
 */
public abstract class ConsoleLevelMapper {
    public static final int[] $SwitchMap$android$webkit$ConsoleMessage$MessageLevel;

    static {
        int[] levels = new int[ConsoleMessage.MessageLevel.values().length];
        try {
            // Each entry has its own try, so a level constant missing on the running platform only
            // leaves its slot at 0 and the other entries are still filled.
            levels[ConsoleMessage.MessageLevel.ERROR.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            levels[ConsoleMessage.MessageLevel.WARNING.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            levels[ConsoleMessage.MessageLevel.DEBUG.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            levels[ConsoleMessage.MessageLevel.TIP.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$android$webkit$ConsoleMessage$MessageLevel = levels;
    }
}
