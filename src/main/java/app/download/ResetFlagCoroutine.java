package app.download;

import m0.T_2;

public final class ResetFlagCoroutine extends X3.i implements f4.e_2 {
    public final T_2 state;

    public ResetFlagCoroutine(T_2 state, V3.c_2 completion) {
        super(2, completion);
        this.state = state;
    }

    @Override
    public final V3.c_2 create(Object value, V3.c_2 completion) {
        return new ResetFlagCoroutine(this.state, completion);
    }

    @Override
    public final Object invoke(Object obj, Object obj1) {
        ResetFlagCoroutine coroutine =
                (ResetFlagCoroutine)this.create(((q4.x_2)obj), ((V3.c_2)obj1));
        R3.v_2 unit = R3.v_2.a;
        coroutine.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        W3.a_2 coroutineSingletons = W3.a_2.COROUTINE_SUSPENDED;
        W4.l_2.I(result);
        // Always sets false, whatever the current value.
        this.state.setValue(Boolean.FALSE);
        return R3.v_2.a;
    }
}
