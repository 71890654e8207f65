package app.login;

import com.valvivio.novuto.EmailLoginActivity;

/**
 * Shares one activity across every copy made by create. Each invoke starts the activity's three
 * collectors exactly once, in the order listed.
 */
public final class EmailLoginSetup extends X3.i implements f4.e_2 {

    public Object scope;

    public final EmailLoginActivity activity;

    public EmailLoginSetup(EmailLoginActivity activity, V3.c_2 continuation) {
        // The 2 equals the number of arguments invoke takes.
        super(2, continuation);
        this.activity = activity;
    }

    @Override
    public final V3.c_2 create(Object value, V3.c_2 continuation) {
        // The scope goes on the new instance, so this instance's scope field stays unchanged.
        EmailLoginSetup setup = new EmailLoginSetup(this.activity, continuation);
        setup.scope = value;
        return setup;
    }

    @Override
    public final Object invoke(Object first, Object second) {
        // A first argument that is not a q4.x_2 throws ClassCastException here, before anything
        // starts.
        EmailLoginSetup setup = (EmailLoginSetup) create((q4.x_2) first, (V3.c_2) second);
        R3.v_2 unit = R3.v_2.a;
        setup.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        q4.x_2 scope = (q4.x_2) this.scope;
        W3.a_2 suspended = W3.a_2.COROUTINE_SUSPENDED;
        W4.l_2.I(result);
        // Start the activity's collectors in this coroutine's scope.
        q4.z_2.w(scope, null, null, new EmailLoginCollectCoroutine(activity, null), 3);
        q4.z_2.w(scope, null, null, new EmailLoginCombineCoroutine(activity, null), 3);
        q4.z_2.w(scope, null, null, new EmailLoginPrimaryFlowCollector(activity, null), 3);
        // This is the only return, so it never returns the suspended marker.
        return R3.v_2.a;
    }
}
