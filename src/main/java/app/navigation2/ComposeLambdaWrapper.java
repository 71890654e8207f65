package app.navigation2;

import app.ride6.FreeRideUiState;

/**
 * Kind is stored but has no effect: both branches render RideRecoveryPrompt with identical
 * arguments.
 */
public final class ComposeLambdaWrapper implements f4.e_2 {
    public final int kind;
    public final FreeRideUiState state;
    public final f4.a_2 onBack;
    public final f4.a_2 onRetry;
    public final f4.a_2 onSettings;
    public final int flags;

    public ComposeLambdaWrapper(FreeRideUiState state, f4.a_2 onBack, f4.a_2 onRetry, f4.a_2 onSettings, int flags, int kind) {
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
                m0.p_2 composer = (m0.p_2)composerArg;
                ((Integer)changedArg).intValue();
                // The stored flags, not changedArg, are passed on, with the lowest bit forced on.
                // For example, flags 6 gives 7 before V.
                int updatedFlags = m0.q_2.V(this.flags | 1);
                HomeCalibrationRecoveryContent.RideRecoveryPrompt(this.state, this.onBack, this.onRetry, this.onSettings, composer, updatedFlags);
                return R3.v_2.a;
            }
            default: {
                m0.p_2 composer = (m0.p_2)composerArg;
                ((Integer)changedArg).intValue();
                int updatedFlags = m0.q_2.V(this.flags | 1);
                HomeCalibrationRecoveryContent.RideRecoveryPrompt(this.state, this.onBack, this.onRetry, this.onSettings, composer, updatedFlags);
                return R3.v_2.a;
            }
        }
    }
}
