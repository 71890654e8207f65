package app.login;

import com.valvivio.novuto.RegisterActivity;

/**
 * Each invoke starts three jobs for the held activity, in the listed order, on a fresh copy.
 */
public final class RegisterSetup extends X3.i implements f4.e_2 {

    public final RegisterActivity activity;
    public Object scope;

    public RegisterSetup(RegisterActivity activity, V3.c_2 continuation) {
        // The 2 equals the number of arguments invoke takes.
        super(2, continuation);
        this.activity = activity;
    }

    @Override
    public final V3.c_2 create(Object scope, V3.c_2 continuation) {
        // The scope is stored on the copy, not on this instance.
        RegisterSetup setup = new RegisterSetup(activity, continuation);
        setup.scope = scope;
        return setup;
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        // Whatever invokeSuspend returns is dropped, and the value passed in is returned.
        RegisterSetup setup = (RegisterSetup) create((q4.x_2) scope, (V3.c_2) continuation);
        R3.v_2 unit = R3.v_2.a;
        setup.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        q4.x_2 scope = (q4.x_2) this.scope;
        W3.a_2 suspended = W3.a_2.COROUTINE_SUSPENDED;
        W4.l_2.I(obj);
        // Start the activity's collectors in this coroutine's scope.
        q4.z_2.w(scope, null, null, new RegisterActivityCollectJob(activity, null), 3);
        q4.z_2.w(scope, null, null, new RegisterActivityCombineJob(activity, null), 3);
        q4.z_2.w(scope, null, null, new RegisterActivityFlowJob(activity, null), 3);
        // The only return follows the third start.
        return R3.v_2.a;
    }
}
