package app.download;

import m0.M0_2;

import m0.T_2;

import app.ride5.RideDashboardViewModel;

import app.ride5.RidingDashboardState;

import t4.n0_2;

public final class ReleaseCoroutine extends X3.i implements f4.e_2 {
    public final M0_2 uiState;
    public final RideDashboardViewModel viewModel;

    public ReleaseCoroutine(RideDashboardViewModel viewModel, T_2 state,
                            V3.c_2 completion) {
        super(2, completion);
        this.uiState = state;
        this.viewModel = viewModel;
    }

    @Override
    public final V3.c_2 create(Object value, V3.c_2 completion) {
        T_2 state = (T_2)this.uiState;
        return new ReleaseCoroutine(this.viewModel, state, completion);
    }

    @Override
    public final Object invoke(Object obj, Object obj1) {
        ReleaseCoroutine coroutine =
                (ReleaseCoroutine)this.create(((q4.x_2)obj), ((V3.c_2)obj1));
        R3.v_2 unit = R3.v_2.a;
        coroutine.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        W3.a_2 coroutineSingletons = W3.a_2.COROUTINE_SUSPENDED;
        W4.l_2.I(result);
        // Two checks must both pass: the given state must ask for the guide, and the view model's
        // own state must still ask for it before it is rewritten.
        if(((RidingDashboardState)this.uiState.getValue()).postureCalibrationGuideRequired) {
            n0_2 mutableStateFlow = this.viewModel.mutableState;
            if(((RidingDashboardState)mutableStateFlow.getValue()).postureCalibrationGuideRequired) {
                // Each retry copies the newest value, so fields that another writer changed in
                // between are kept.
                Object value;
                // retry the compare-and-set until no concurrent update got in between
                while(!mutableStateFlow.h(value = mutableStateFlow.getValue(), RidingDashboardState.copy$default(
                        ((RidingDashboardState)value), 0.0f, false, 0.0f, null, null, 0.0f, null, null, 0, null,
                        null, false, false, false, false, false, false, false, false, false, true, false, 0, 0, false,
                        null, null, null, null, null, -138412033))) {}
            }
        }
        return R3.v_2.a;
    }
}
