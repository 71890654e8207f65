/*
 * A two-argument suspend lambda that starts three coroutines for RegisterActivity, each calling a
 * job function with only the activity. invoke creates a copy bound to the given scope through
 * create and runs invokeSuspend on it straight away. The jobs are launched in order into that
 * scope, and invokeSuspend returns Unit without waiting for them.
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

import com.valvivio.novuto.RegisterActivity;

public final class RegisterSetup extends SuspendLambda implements Function2<Object, Object, Object> {

    public final RegisterActivity activity;
    /**
     * Filled in by create and cast to CoroutineScope in invokeSuspend.
     */
    public Object scope;

    public RegisterSetup(RegisterActivity activity, Continuation continuation) {
        super(2, continuation);
        this.activity = activity;
    }

    @Override
    public final Continuation create(Object scope, Continuation continuation) {
        RegisterSetup setup = new RegisterSetup(activity, continuation);
        setup.scope = scope;
        return setup;
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        // A wrong argument type throws ClassCastException here, before any job exists.
        RegisterSetup setup = (RegisterSetup) create((CoroutineScope) scope, (Continuation) continuation);
        Unit unit = Unit.INSTANCE;
        setup.invokeSuspend(unit);
        // The copy's result is discarded; callers always get Unit.
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        CoroutineScope scope = (CoroutineScope) this.scope;
        Object suspended = IntrinsicsKt.getCOROUTINE_SUSPENDED();
        // A failed resumption is rethrown before the launches, so no job starts in that case.
        ResultKt.throwOnFailure(obj);
        // Start the activity's collectors in this coroutine's scope.
        BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (s, c) -> RegisterActivityCollectJobKt.RegisterActivityCollectJob(activity, c));
        BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (s, c) -> RegisterActivityCombineJobKt.RegisterActivityCombineJob(activity, c));
        // Each launch returns immediately; the jobs run as children of scope until they finish or
        // the scope is cancelled.
        BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (s, c) -> RegisterActivityFlowJobKt.RegisterActivityFlowJob(activity, c));
        return Unit.INSTANCE;
    }
}
