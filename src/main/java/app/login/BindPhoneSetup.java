/*
 * A two-argument suspend lambda that starts three child coroutines for BindPhoneActivity in the
 * scope it runs in. One job gets the button, one gets the text view, and one gets only the
 * activity. invoke copies the lambda through create, which stores the scope, then runs
 * invokeSuspend on the copy at once. invokeSuspend launches the three jobs and returns Unit
 * without waiting for them.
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

import com.valvivio.novuto.BindPhoneActivity;

public final class BindPhoneSetup extends SuspendLambda implements Function2<Object, Object, Object> {

    public final BindPhoneActivity activity;
    public final Button button;
    public final TextView textView;
    /**
     * Filled by create; invokeSuspend reads it back as the CoroutineScope to launch into.
     */
    public Object scope;

    public BindPhoneSetup(BindPhoneActivity activity, Button button, TextView textView, Continuation continuation) {
        // The arity 2 matches the two arguments invoke takes.
        super(2, continuation);
        this.activity = activity;
        this.button = button;
        this.textView = textView;
    }

    @Override
    public final Continuation create(Object scope, Continuation continuation) {
        BindPhoneSetup setup = new BindPhoneSetup(activity, button, textView, continuation);
        setup.scope = scope;
        return setup;
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        // A first argument that is not a CoroutineScope throws ClassCastException here.
        BindPhoneSetup setup = (BindPhoneSetup) create((CoroutineScope) scope, (Continuation) continuation);
        Unit unit = Unit.INSTANCE;
        // Runs on the fresh copy that holds the scope; its return value is dropped and Unit is
        // returned instead.
        setup.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        CoroutineScope scope = (CoroutineScope) this.scope;
        Object suspended = IntrinsicsKt.getCOROUTINE_SUSPENDED();
        // Rethrows if the resumed value carries a failure, before any job is launched.
        ResultKt.throwOnFailure(obj);
        // Start the activity's collectors in this coroutine's scope.
        BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (s, c) -> BindPhoneButtonJobKt.BindPhoneButtonJob(activity, button, c));
        // launch does not wait for its job, so invokeSuspend returns while the jobs may still run;
        // as children of scope they are cancelled along with it.
        BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (s, c) -> BindPhoneTextViewJobKt.BindPhoneTextViewJob(activity, textView, c));
        BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (s, c) -> BindPhoneFlowJobKt.BindPhoneFlowJob(activity, c));
        return Unit.INSTANCE;
    }
}
