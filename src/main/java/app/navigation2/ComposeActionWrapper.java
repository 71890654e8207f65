package app.navigation2;

public final class ComposeActionWrapper implements f4.e_2 {
    public final int kind;
    public final HomeCalibrationRecoveryUiState state;
    public final f4.a_2 onBack;
    public final f4.a_2 onRetry;
    public final int flags;

    public ComposeActionWrapper(HomeCalibrationRecoveryUiState state, f4.a_2 onBack, f4.a_2 onRetry, int flags, int kind) {
        this.kind = kind;
        this.state = state;
        this.onBack = onBack;
        this.onRetry = onRetry;
        this.flags = flags;
    }

    /**
     * Kinds 0 and 1 and every other value render CalibrationRecoveryPrompt with the same
     * arguments.
     */
    public final Object invoke(Object composerArg, Object changedArg) {
        int updatedFlags;
        m0.p_2 composer;
        switch (this.kind) {
            case 1: {
                composer = (m0.p_2)composerArg;
                updatedFlags = ((Integer)changedArg).intValue();
                // The value just read from changedArg is replaced. Only the stored flags with bit
                // 1 set are passed on; for example, flags 4 gives 5 before V.
                updatedFlags = m0.q_2.V(this.flags | 1);
                HomeCalibrationRecoveryContent.CalibrationRecoveryPrompt(this.state, this.onBack, this.onRetry, composer, updatedFlags);
                return R3.v_2.a;
            }
            case 0: {
                composer = (m0.p_2)composerArg;
                updatedFlags = ((Integer)changedArg).intValue();
                updatedFlags = m0.q_2.V(this.flags | 1);
                HomeCalibrationRecoveryContent.CalibrationRecoveryPrompt(this.state, this.onBack, this.onRetry, composer, updatedFlags);
                return R3.v_2.a;
            }
        }
        composer = (m0.p_2)composerArg;
        updatedFlags = ((Integer)changedArg).intValue();
        updatedFlags = m0.q_2.V(this.flags | 1);
        HomeCalibrationRecoveryContent.CalibrationRecoveryPrompt(this.state, this.onBack, this.onRetry, composer, updatedFlags);
        return R3.v_2.a;
    }
}
