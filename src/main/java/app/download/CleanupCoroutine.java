package app.download;

import m0.M0_2;

import m0.T_2;

import app.ride5.RideDashboardViewModel;

import posture.calibration.CalibrationViewModel;

import posture.calibration.PostureCalibrationUiState;

public final class CleanupCoroutine extends X3.i implements f4.e_2 {
    public final M0_2 uiState;
    public final CalibrationViewModel calibrationViewModel;
    public final RideDashboardViewModel viewModel;

    public CleanupCoroutine(CalibrationViewModel calibrationViewModel, RideDashboardViewModel viewModel,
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
        return new CleanupCoroutine(calibrationViewModel, this.viewModel, state, completion);
    }

    @Override
    public final Object invoke(Object obj, Object obj1) {
        CleanupCoroutine coroutine =
                (CleanupCoroutine)this.create(((q4.x_2)obj), ((V3.c_2)obj1));
        R3.v_2 unit = R3.v_2.a;
        coroutine.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        W3.a_2 coroutineSingletons = W3.a_2.COROUTINE_SUSPENDED;
        W4.l_2.I(result);
        // Only a timed-out calibration leads to cleanup. Otherwise this does nothing.
        if(((PostureCalibrationUiState)this.uiState.getValue()).timedOut) {
            // Order: dismiss calibration, refresh, then start the ride with true and the current
            // ridePaused value.
            this.calibrationViewModel.dismissCalibration();

            RideDashboardViewModel rideDashboardViewModel = this.viewModel;
            rideDashboardViewModel.refresh();
            rideDashboardViewModel.startRide(true,rideDashboardViewModel.ridePaused);

            // Both paths return Unit.
            return R3.v_2.a;
        }
        return R3.v_2.a;
    }
}
