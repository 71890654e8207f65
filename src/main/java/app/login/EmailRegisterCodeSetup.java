package app.login;

import com.valvivio.novuto.EmailRegisterCodeActivity;

/**
 * Each invoke starts three jobs for the held activity, in order. The activity is shared with every
 * copy create makes.
 */
public final class EmailRegisterCodeSetup extends X3.i implements f4.e_2 {

    public final EmailRegisterCodeActivity activity;
    public Object scope;

    public EmailRegisterCodeSetup(EmailRegisterCodeActivity activity, V3.c_2 continuation) {
        // The 2 equals the number of arguments invoke takes.
        super(2, continuation);
        this.activity = activity;
    }

    @Override
    public final V3.c_2 create(Object scope, V3.c_2 continuation) {
        // A new copy carries the scope, so repeated calls never overwrite each other's scope.
        EmailRegisterCodeSetup copy = new EmailRegisterCodeSetup(activity, continuation);
        copy.scope = scope;
        return copy;
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        // A first argument that is not a q4.x_2 throws ClassCastException before any job starts.
        EmailRegisterCodeSetup copy = (EmailRegisterCodeSetup) create((q4.x_2) scope, (V3.c_2) continuation);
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
        q4.z_2.w(scope, null, null, new EmailCodeCollectJob(activity, null), 3);
        q4.z_2.w(scope, null, null, new EmailCodeCombineJob(activity, null), 3);
        q4.z_2.w(scope, null, null, new EmailCodeErrorCollectJob(activity, null), 3);
        // The only return, reached after all three starts.
        return R3.v_2.a;
    }
}
