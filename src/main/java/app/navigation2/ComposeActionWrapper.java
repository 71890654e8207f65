/*
 * Adapts a recomposition callback of the form (Composer, changed flags) into a call to
 * CalibrationRecoveryPrompt with the captured state, callbacks and flags. Kind 0, kind 1 and every
 * other kind take identical steps.
 */
package app.navigation2;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

public final class ComposeActionWrapper implements Function2 {
    public final int kind;
    public final HomeCalibrationRecoveryUiState state;
    public final Function0 onBack;
    public final Function0 onRetry;
    /**
     * Changed-flags value captured at creation; the prompt receives a value derived from this, not
     * from the caller's current flags.
     */
    public final int flags;

    public ComposeActionWrapper(HomeCalibrationRecoveryUiState state, Function0 onBack, Function0 onRetry, int flags, int kind) {
        this.kind = kind;
        this.state = state;
        this.onBack = onBack;
        this.onRetry = onRetry;
        this.flags = flags;
    }

    public final Object invoke(Object composerArg, Object changedArg) {
        int updatedFlags;
        Composer composer;
        switch (this.kind) {
            case 1: {
                composer = (Composer)composerArg;
                // The incoming value must be a non-null Integer, or the cast or the unboxing
                // throws.
                updatedFlags = ((Integer)changedArg).intValue();
                // The prompt gets the captured flags with bit 0 set, run through
                // updateChangedFlags. For example, captured 6 becomes 7 before that call.
                updatedFlags = RecomposeScopeImplKt.updateChangedFlags(this.flags | 1);
                HomeCalibrationRecoveryContent.CalibrationRecoveryPrompt(this.state, this.onBack, this.onRetry, composer, updatedFlags);
                return Unit.INSTANCE;
            }
            case 0: {
                composer = (Composer)composerArg;
                updatedFlags = ((Integer)changedArg).intValue();
                updatedFlags = RecomposeScopeImplKt.updateChangedFlags(this.flags | 1);
                HomeCalibrationRecoveryContent.CalibrationRecoveryPrompt(this.state, this.onBack, this.onRetry, composer, updatedFlags);
                return Unit.INSTANCE;
            }
        }
        // Reached only for kinds other than 0 and 1.
        composer = (Composer)composerArg;
        updatedFlags = ((Integer)changedArg).intValue();
        updatedFlags = RecomposeScopeImplKt.updateChangedFlags(this.flags | 1);
        HomeCalibrationRecoveryContent.CalibrationRecoveryPrompt(this.state, this.onBack, this.onRetry, composer, updatedFlags);
        return Unit.INSTANCE;
    }
}
