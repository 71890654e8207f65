/*
 * Adapts a (Composer, changed flags) recomposition callback into a call to RideRecoveryPrompt with
 * the captured HomeUiState, three callbacks and flags. Kind 0 and the default branch do the same
 * thing.
 */
package app.navigation2;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

import home.HomeUiState;

public final class ComposeLambdaWrapper implements Function2 {
    public final int kind;
    public final HomeUiState state;
    public final Function0 onBack;
    public final Function0 onRetry;
    public final Function0 onSettings;
    /**
     * Captured changed-flags value that every call reuses.
     */
    public final int flags;

    public ComposeLambdaWrapper(HomeUiState state, Function0 onBack, Function0 onRetry, Function0 onSettings, int flags, int kind) {
        this.kind = kind;
        this.state = state;
        this.onBack = onBack;
        this.onRetry = onRetry;
        this.onSettings = onSettings;
        this.flags = flags;
    }

    public final Object invoke(Object composerArg, Object changedArg) {
        switch (this.kind) {
            case 0: {
                Composer composer = (Composer)composerArg;
                ((Integer)changedArg).intValue();
                // The incoming argument must unbox as an Integer, or the call throws. The prompt
                // instead gets the captured flags with bit 0 set, run through updateChangedFlags;
                // for example, 4 becomes 5.
                int updatedFlags = RecomposeScopeImplKt.updateChangedFlags(this.flags | 1);
                HomeCalibrationRecoveryContent.RideRecoveryPrompt(this.state, this.onBack, this.onRetry, this.onSettings, composer, updatedFlags);
                return Unit.INSTANCE;
            }
            default: {
                Composer composer = (Composer)composerArg;
                ((Integer)changedArg).intValue();
                int updatedFlags = RecomposeScopeImplKt.updateChangedFlags(this.flags | 1);
                HomeCalibrationRecoveryContent.RideRecoveryPrompt(this.state, this.onBack, this.onRetry, this.onSettings, composer, updatedFlags);
                return Unit.INSTANCE;
            }
        }
    }
}
