/*
 * Captures the arguments of one of two composable calls so Compose can re-run it with a composer
 * and an Integer. kind 0, set by the first constructor, re-invokes ImagePicker.showImageItem; kind
 * 1, set by the second, re-invokes RideScreenKt.NavigationPanel. The fields first, extra,
 * showCamera, enabled and onResult hold different arguments per kind. Before each call, changed
 * has its lowest bit forced on and passes through updateChangedFlags.
 */
package app.imagepicker;

import core.Unit;
import android.net.Uri;
import app.ble.rules.Modifier;
import app.ride6.RideScreenKt;
import functional.SuspendFunction2;
import functional.Thunk;
import compose.Composer;
import compose.ComposerKt;

public final class ImageSelectionLambda implements SuspendFunction2 {
    /**
     * Carries the selected flag for kind 0 and the cameraEnabled flag for kind 1.
     */
    public final boolean showCamera;
    /**
     * A Uri for kind 0, a Thunk for kind 1.
     */
    public final Object first;
    public final boolean enabled;
    public final int changed;
    public final Thunk onResult;
    public final int kind;
    /**
     * An Integer, possibly null, for kind 0; a Modifier for kind 1.
     */
    public final Object extra;

    public ImageSelectionLambda(Uri selectedFileUri, boolean selected, Integer index, boolean cameraEnabled,
            Thunk onCameraLaunch, int changed) {
        this.kind = 0;
        this.first = selectedFileUri;
        this.showCamera = selected;
        this.extra = index;
        this.enabled = cameraEnabled;
        this.onResult = onCameraLaunch;
        this.changed = changed;
    }

    public ImageSelectionLambda(boolean cameraEnabled, boolean enabled, Thunk onCameraLaunch, Thunk cameraLauncher,
            Modifier defaultModifier, int changed) {
        this.kind = 1;
        this.showCamera = cameraEnabled;
        this.enabled = enabled;
        this.onResult = onCameraLaunch;
        this.first = cameraLauncher;
        this.extra = defaultModifier;
        this.changed = changed;
    }

    @Override
    public final Object invoke(Object composer, Object obj) {
        switch (this.kind) {
            case 0: {
                Composer composer2 = (Composer) composer;
                ((Integer) obj).intValue();
                // For example, changed 4 becomes 5 before updateChangedFlags.
                int safeUpdateAll = ComposerKt.updateChangedFlags(this.changed | 1);
                Uri selectedFileUri = (Uri) this.first;
                boolean zero = this.showCamera;
                Integer valueOf = (Integer) this.extra;
                boolean displayCount = this.enabled;
                Thunk defaultValueProvider = this.onResult;
                ImagePicker.showImageItem(selectedFileUri, zero, valueOf, displayCount, defaultValueProvider, composer2, safeUpdateAll);
                return Unit.a;
            }
            default: {
                Composer composer3 = (Composer) composer;
                ((Integer) obj).getClass();
                int safeUpdateAll = ComposerKt.updateChangedFlags(this.changed | 1);
                Thunk cameraLauncher = (Thunk) this.first;
                boolean appContext = this.showCamera;
                Modifier modifier = (Modifier) this.extra;
                // The arguments reach NavigationPanel in the order the second constructor received
                // them.
                RideScreenKt.NavigationPanel(appContext, this.enabled, this.onResult, cameraLauncher, modifier, composer3, safeUpdateAll);
                return Unit.a;
            }
        }
    }
}
