package app.download;

import m0.M0_2;

import m0.T_2;

import androidx.lifecycle.a0_2;

import app.ride5.ResumeAction;

import app.ride5.RideDashboardViewModel;

import app.ride5.RidingDashboardState;

import posture.calibration.CalibrationViewModel;

import posture.calibration.PostureCalibrationUiState;

import t4.n0_2;

public final class SyncCoroutine extends X3.i implements f4.e_2 {
    public final M0_2 uiState;
    public final CalibrationViewModel calibrationViewModel;
    public final RideDashboardViewModel viewModel;

    public SyncCoroutine(CalibrationViewModel calibrationViewModel, RideDashboardViewModel viewModel,
                         T_2 state, V3.c_2 completion) {
        super(2, completion);
        this.uiState = state;
        this.calibrationViewModel = calibrationViewModel;
        this.viewModel = viewModel;
    }

    @Override
    public final V3.c_2 create(Object value, V3.c_2 completion) {
        CalibrationViewModel calibrationViewModel = this.calibrationViewModel;
        T_2 state = (T_2)this.uiState;
        return new SyncCoroutine(calibrationViewModel, this.viewModel, state, completion);
    }

    @Override
    public final Object invoke(Object obj, Object obj1) {
        SyncCoroutine coroutine =
                (SyncCoroutine)this.create(((q4.x_2)obj), ((V3.c_2)obj1));
        R3.v_2 unit = R3.v_2.a;
        coroutine.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        W3.a_2 coroutineSingletons = W3.a_2.COROUTINE_SUSPENDED;
        W4.l_2.I(result);
        // Acts only after calibration completes. It resets calibration first, then updates the
        // dashboard state, then may resume the ride.
        if(((PostureCalibrationUiState)this.uiState.getValue()).completed) {
            this.calibrationViewModel.resetCalibration();

            RideDashboardViewModel rideDashboardViewModel = this.viewModel;

            n0_2 mutableStateFlow = rideDashboardViewModel.mutableState;
            // The copy is rebuilt from the newest value on every retry, so a concurrent change is
            // built on, not overwritten.
            Object value;
            // retry the compare-and-set until no concurrent update got in between
            while(!mutableStateFlow.h(value = mutableStateFlow.getValue(), RidingDashboardState.copy$default(
                    ((RidingDashboardState)value), 0.0f,
                    false, 0.0f, null, null, 0.0f, null, null, 0, null, null,
                    false, false, false, false, false, false, false, false, false, false,
                    true, 0, 0, false, null, null, null,
                    null, null, -14680065))) {}

            // launch the resume action only once
            if(rideDashboardViewModel.ridePaused && !rideDashboardViewModel.hasGps) {
                // The flag is set before launching, so a later completion while still paused
                // starts no second ResumeAction. Nothing here clears it.
                rideDashboardViewModel.hasGps = true;
                q4.z_2.w(a0_2.k(rideDashboardViewModel), null, null,
                        new ResumeAction(rideDashboardViewModel, null),
                        3);
            }
        }
        return R3.v_2.a;
    }
}
