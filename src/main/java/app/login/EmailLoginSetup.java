/*
 * A two-argument suspend lambda that launches three collector coroutines for EmailLoginActivity,
 * each built as a separate object from the activity alone. invoke goes through create to get a
 * copy bound to the given scope, then runs invokeSuspend on that copy immediately. The jobs are
 * started in order and left running; invokeSuspend returns Unit without waiting.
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

import com.valvivio.novuto.EmailLoginActivity;

public final class EmailLoginSetup extends SuspendLambda implements Function2<Object, Object, Object> {

    /**
     * Set by create on each copy and cast back to CoroutineScope in invokeSuspend.
     */
    public Object scope;

    public final EmailLoginActivity activity;

    public EmailLoginSetup(EmailLoginActivity activity, Continuation continuation) {
        super(2, continuation);
        this.activity = activity;
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        EmailLoginSetup setup = new EmailLoginSetup(this.activity, continuation);
        setup.scope = value;
        return setup;
    }

    @Override
    public final Object invoke(Object first, Object second) {
        // A first argument that is not a CoroutineScope throws ClassCastException here, before anything
        // starts.
        EmailLoginSetup setup = (EmailLoginSetup) create((CoroutineScope) first, (Continuation) second);
        Unit unit = Unit.INSTANCE;
        // The copy's result is ignored; the caller always receives Unit.
        setup.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        CoroutineScope scope = (CoroutineScope) this.scope;
        Object suspended = IntrinsicsKt.getCOROUTINE_SUSPENDED();
        // A failure carried in the resumed value is rethrown here, so no collector is launched.
        ResultKt.throwOnFailure(result);
        // Start the activity's collectors in this coroutine's scope.
        BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new EmailLoginCollectCoroutine(activity));
        BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new EmailLoginCombineCoroutine(activity));
        // All three jobs share the scope's context unchanged, because EmptyCoroutineContext adds
        // nothing, and they are cancelled when the scope is.
        BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new EmailLoginPrimaryFlowCollector(activity));
        return Unit.INSTANCE;
    }
}
