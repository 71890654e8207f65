package app.login;

import com.valvivio.novuto.MobileLoginActivity;

/**
 * Each invoke starts three collectors for the held activity. Every copy made by create refers to
 * that same activity.
 */
public final class MobileLoginSetup extends X3.i implements f4.e_2 {

    public final MobileLoginActivity activity;
    public Object scope;

    public MobileLoginSetup(MobileLoginActivity activity, V3.c_2 continuation) {
        // The 2 equals the number of arguments invoke takes.
        super(2, continuation);
        this.activity = activity;
    }

    @Override
    public final V3.c_2 create(Object scope, V3.c_2 continuation) {
        // Binds the scope to a fresh copy and leaves this instance's scope field untouched.
        MobileLoginSetup copy = new MobileLoginSetup(activity, continuation);
        copy.scope = scope;
        return copy;
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        // Returns the same value it passes to invokeSuspend, whatever invokeSuspend returns.
        MobileLoginSetup copy = (MobileLoginSetup) create((q4.x_2) scope, (V3.c_2) continuation);
        R3.v_2 unit = R3.v_2.a;
        copy.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        q4.x_2 scope = (q4.x_2) this.scope;
        W3.a_2 suspended = W3.a_2.COROUTINE_SUSPENDED;
        W4.l_2.I(obj);
        // Start the activity's collectors in this coroutine's scope.
        q4.z_2.w(scope, null, null, new MobileLoginPrimaryFlowCollector(activity, null), 3);
        q4.z_2.w(scope, null, null, new MobileLoginCombinedFlowCollector(activity, null), 3);
        q4.z_2.w(scope, null, null, new MobileLoginSecondaryFlowCollector(activity, null), 3);
        // The only return follows the third start, so the suspended marker is never returned.
        return R3.v_2.a;
    }
}
