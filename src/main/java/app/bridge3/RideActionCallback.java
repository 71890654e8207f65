/*
 * Replay target for RideComposables.RideAction. It keeps the flag, the route and tab names, the
 * two painters, the callback and the changed mask. When Compose calls it with a Composer, it
 * replays RideAction with exactly those values. The second invoke argument is unused, and the mask
 * gets its low bit set before updateChangedFlags.
 */
package app.bridge3;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.ui.graphics.painter.Painter;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

public final class RideActionCallback implements Function2 {
    public final boolean isEnabled;
    public final String routeName;
    public final Painter onSuccess;
    public final Painter onFailure;
    public final String tabName;
    public final Function0 callback;
    public final int requestCode;

    public RideActionCallback(boolean isEnabled, String routeName, Painter onSuccess, Painter onFailure, String tabName,
            Function0 callback, int requestCode) {
        this.isEnabled = isEnabled;
        this.routeName = routeName;
        this.onSuccess = onSuccess;
        this.onFailure = onFailure;
        this.tabName = tabName;
        this.callback = callback;
        // Used only as the changed-flags mask handed to RideAction.
        this.requestCode = requestCode;
    }

    @Override
    public final Object invoke(Object composer, Object changed) {
        Composer currentComposer = (Composer) composer;
        RideComposables.RideAction(this.isEnabled,
                this.routeName,
                this.onSuccess,
                this.onFailure,
                this.tabName,
                this.callback,
                currentComposer,
                RecomposeScopeImplKt.updateChangedFlags(this.requestCode | 1));
        return Unit.INSTANCE;
    }
}
