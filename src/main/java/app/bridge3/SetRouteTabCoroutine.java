package app.bridge3;

import java.util.Set;

import m0.T_2;

public final class SetRouteTabCoroutine extends X3.i implements f4.e_2 {
    public final AppTab route;
    public final T_2 tabState;

    public SetRouteTabCoroutine(AppTab route, T_2 tabState, V3.c_2 completion) {
        super(2, completion);
        this.route = route;
        this.tabState = tabState;
    }

    @Override
    public final V3.c_2 create(Object value, V3.c_2 completion) {
        return new SetRouteTabCoroutine(this.route, this.tabState, completion);
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        SetRouteTabCoroutine coroutine = (SetRouteTabCoroutine) this.create((q4.x_2) scope, (V3.c_2) completion);
        coroutine.invokeSuspend(R3.v_2.a);
        return R3.v_2.a;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        Object suspended = W3.a_2.COROUTINE_SUSPENDED;
        W4.l_2.I(result);
        // The RIDE tab is never added to the set.
        if (this.route != AppTab.RIDE) {
            T_2 state = this.tabState;
            // State is written only when the route is missing, so repeated calls for one tab cause
            // a single update.
            if (!((Set) state.getValue()).contains(this.route)) {
                state.setValue(S3.D_2.N(
                        (Set) state.getValue(), this.route));
            }
        }

        return R3.v_2.a;
    }
}
