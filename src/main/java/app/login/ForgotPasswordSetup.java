/*
 * A two-argument suspend lambda that launches three coroutines for ForgotPasswordActivity: one job
 * receives the button, one the text view, and one only the activity. create makes a copy holding
 * the same activity and views plus the scope, and invoke runs invokeSuspend on that copy right
 * away. invokeSuspend launches the jobs and returns Unit without waiting for any of them.
 */
package app.login;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineStart;

import android.widget.Button;
import android.widget.TextView;

import com.valvivio.novuto.ForgotPasswordActivity;

public final class ForgotPasswordSetup extends SuspendLambda implements Function2<Object, Object, Object> {

    public final ForgotPasswordActivity activity;
    public final Button button;
    public final TextView textView;
    /**
     * Assigned by create and read by invokeSuspend as the CoroutineScope that owns the launched
     * jobs.
     */
    public Object scope;

    public ForgotPasswordSetup(ForgotPasswordActivity activity, Button button, TextView textView, Continuation continuation) {
        super(2, continuation);
        this.activity = activity;
        this.button = button;
        this.textView = textView;
    }

    @Override
    public final Continuation create(Object scope, Continuation continuation) {
        // The views are passed through unchanged, so every copy drives the same button and text
        // view.
        ForgotPasswordSetup setup = new ForgotPasswordSetup(activity, button, textView, continuation);
        setup.scope = scope;
        return setup;
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        // Both casts throw ClassCastException on wrong argument types, before any job is launched.
        ForgotPasswordSetup setup = (ForgotPasswordSetup) create((CoroutineScope) scope, (Continuation) continuation);
        Unit unit = Unit.INSTANCE;
        setup.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        CoroutineScope scope = (CoroutineScope) this.scope;
        Object suspended = IntrinsicsKt.getCOROUTINE_SUSPENDED();
        // A failed resumption is rethrown here, ahead of the launches.
        ResultKt.throwOnFailure(obj);
        // Start the activity's collectors in this coroutine's scope.
        BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (s, c) -> ForgotPasswordButtonJobKt.ForgotPasswordButtonJob(activity, button, c));
        BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (s, c) -> ForgotPasswordTextJobKt.ForgotPasswordTextJob(activity, textView, c));
        // The jobs run concurrently as children of scope; cancelling the scope stops all three.
        BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (s, c) -> ForgotPasswordFlowJobKt.ForgotPasswordFlowJob(activity, c));
        return Unit.INSTANCE;
    }
}
