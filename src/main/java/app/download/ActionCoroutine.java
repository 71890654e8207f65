package app.download;

import m0.M0_2;

import m0.T_2;

import app.ride5.RidingDashboardState;

public final class ActionCoroutine extends X3.i implements f4.e_2 {
    public final M0_2 uiState;
    public final f4.a_2 callback;

    /**
     * The state is stored as M0_2, and create casts it back. Passing anything but a T_2 fails
     * there.
     */
    public ActionCoroutine(f4.a_2 callback, T_2 state, V3.c_2 completion) {
        super(2, completion);
        this.uiState = state;
        this.callback = callback;
    }

    @Override
    public final V3.c_2 create(Object value, V3.c_2 completion) {
        T_2 state = (T_2)this.uiState;
        return new ActionCoroutine(this.callback, state, completion);
    }

    @Override
    public final Object invoke(Object obj, Object obj1) {
        ActionCoroutine coroutine =
                (ActionCoroutine)this.create(((q4.x_2)obj), ((V3.c_2)obj1));
        R3.v_2 unit = R3.v_2.a;
        coroutine.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        W3.a_2 coroutineSingletons = W3.a_2.COROUTINE_SUSPENDED;
        W4.l_2.I(result);
        // The state is read once when this runs. The callback fires only if the ride is closed at
        // that moment.
        if (((RidingDashboardState)this.uiState.getValue()).rideClosed) {
            this.callback.invoke();
        }
        return R3.v_2.a;
    }
}
