package app.navigation2;

import android.app.Activity;
import android.view.Window;

import androidx.compose.runtime.DisposableEffectResult;

import kotlin.jvm.functions.Function0;

/**
 * One disposal callback whose effect depends on kind. The target must have the type the kind
 * expects, or the cast throws ClassCastException.
 * (Kinds 1 to 9 are library callbacks, set aside in DisposeActionLibraryParts.)
 */
public final class DisposeAction implements DisposableEffectResult {
    public final int kind;
    public final Object target;

    public DisposeAction(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    public void dispose() {
        switch (this.kind) {
            default: {
                Object owner = this.target;
                // A non-Activity target, or an activity without a window, makes this a no-op.
                Activity activity = owner instanceof Activity ? (Activity)owner : null;
                Window window = activity != null ? activity.getWindow() : null;
                if (window == null) return;
                // 128 is WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON.
                window.clearFlags(128);
                return;
            }
            case 0: {
                ((Function0)this.target).invoke();
                return;
            }
        }
    }
}
