package app.login;

import android.widget.Button;
import android.widget.TextView;

import com.valvivio.novuto.ForgotPasswordActivity;

/**
 * The button and text view are fixed at construction and copied into every instance create makes.
 */
public final class ForgotPasswordSetup extends X3.i implements f4.e_2 {

    public final ForgotPasswordActivity activity;
    public final Button button;
    public final TextView textView;
    public Object scope;

    public ForgotPasswordSetup(ForgotPasswordActivity activity, Button button, TextView textView, V3.c_2 continuation) {
        // The 2 equals the number of arguments invoke takes.
        super(2, continuation);
        this.activity = activity;
        this.button = button;
        this.textView = textView;
    }

    @Override
    public final V3.c_2 create(Object scope, V3.c_2 continuation) {
        // This copy carries the same activity and views, bound to the given scope.
        ForgotPasswordSetup setup = new ForgotPasswordSetup(activity, button, textView, continuation);
        setup.scope = scope;
        return setup;
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        // The return value is the one passed to invokeSuspend, not its result.
        ForgotPasswordSetup setup = (ForgotPasswordSetup) create((q4.x_2) scope, (V3.c_2) continuation);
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
        q4.z_2.w(scope, null, null, new ForgotPasswordButtonJob(activity, button, null), 3);
        // Only this job receives the text view. The button goes to the job before it, and the last
        // job gets only the activity.
        q4.z_2.w(scope, null, null, new ForgotPasswordTextJob(activity, textView, null), 3);
        q4.z_2.w(scope, null, null, new ForgotPasswordFlowJob(activity, null), 3);
        // The only return, reached after all three starts.
        return R3.v_2.a;
    }
}
