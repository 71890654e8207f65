package app.download;

import m0.M0_2;

import m0.T_2;

import app.ride5.RidingDashboardState;

import posture.calibration.CalibrationViewModel;

public final class FlagCoroutine extends X3.i implements f4.e_2 {
    public final M0_2 uiState;
    public final CalibrationViewModel calibrationViewModel;

    /**
     * The state must be a T_2 because create casts the stored field back to it.
     */
    public FlagCoroutine(CalibrationViewModel calibrationViewModel, T_2 state,
                         V3.c_2 completion) {
        super(2, completion);
        this.uiState = state;
        this.calibrationViewModel = calibrationViewModel;
    }

    @Override
    public final V3.c_2 create(Object value, V3.c_2 completion) {
        T_2 state = (T_2)this.uiState;
        return new FlagCoroutine(this.calibrationViewModel, state, completion);
    }

    @Override
    public final Object invoke(Object obj, Object obj1) {
        FlagCoroutine coroutine =
                (FlagCoroutine)this.create(((q4.x_2)obj), ((V3.c_2)obj1));
        R3.v_2 unit = R3.v_2.a;
        coroutine.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        W3.a_2 coroutineSingletons = W3.a_2.COROUTINE_SUSPENDED;
        W4.l_2.I(result);
        // The state is read once per run. Each run where the flag is still set starts calibration
        // again.
        if (((RidingDashboardState)this.uiState.getValue()).postureCalibrationRequired) {
            this.calibrationViewModel.startPostureCalibration();
        }
        return R3.v_2.a;
    }
}
