package app.login;

import android.widget.Button;
import android.widget.TextView;

import com.valvivio.novuto.BindPhoneActivity;

/**
 * The button and text view travel with every copy made by create. Each one goes to exactly one of
 * the three jobs.
 */
public final class BindPhoneSetup extends X3.i implements f4.e_2 {

    public final BindPhoneActivity activity;
    public final Button button;
    public final TextView textView;
    public Object scope;

    public BindPhoneSetup(BindPhoneActivity activity, Button button, TextView textView, V3.c_2 continuation) {
        // The 2 equals the number of arguments invoke takes.
        super(2, continuation);
        this.activity = activity;
        this.button = button;
        this.textView = textView;
    }

    @Override
    public final V3.c_2 create(Object scope, V3.c_2 continuation) {
        // All three views and the activity are passed on, and only the scope differs per copy.
        BindPhoneSetup setup = new BindPhoneSetup(activity, button, textView, continuation);
        setup.scope = scope;
        return setup;
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        // A first argument that is not a q4.x_2 throws ClassCastException here.
        BindPhoneSetup setup = (BindPhoneSetup) create((q4.x_2) scope, (V3.c_2) continuation);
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
        q4.z_2.w(scope, null, null, new BindPhoneButtonJob(activity, button, null), 3);
        // The text view goes only to this job, the button only to the one before it, and the last
        // job gets the activity alone.
        q4.z_2.w(scope, null, null, new BindPhoneTextViewJob(activity, textView, null), 3);
        q4.z_2.w(scope, null, null, new BindPhoneFlowJob(activity, null), 3);
        return R3.v_2.a;
    }
}
