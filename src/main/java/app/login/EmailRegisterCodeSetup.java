/*
 * A two-argument suspend lambda that starts three coroutines for EmailRegisterCodeActivity, each
 * running a job function with only the activity. invoke builds a copy through create, which
 * records the scope, and calls invokeSuspend on it directly. invokeSuspend launches the jobs into
 * that scope and returns Unit at once, while the jobs keep running until they finish or the scope
 * is cancelled.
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

import com.valvivio.novuto.EmailRegisterCodeActivity;

public final class EmailRegisterCodeSetup extends SuspendLambda implements Function2<Object, Object, Object> {

    public final EmailRegisterCodeActivity activity;
    /**
     * Written by create; invokeSuspend needs it to be the CoroutineScope the jobs become children
     * of.
     */
    public Object scope;

    public EmailRegisterCodeSetup(EmailRegisterCodeActivity activity, Continuation continuation) {
        super(2, continuation);
        this.activity = activity;
    }

    @Override
    public final Continuation create(Object scope, Continuation continuation) {
        EmailRegisterCodeSetup copy = new EmailRegisterCodeSetup(activity, continuation);
        copy.scope = scope;
        return copy;
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        // A first argument that is not a CoroutineScope throws ClassCastException before any job starts.
        EmailRegisterCodeSetup copy = (EmailRegisterCodeSetup) create((CoroutineScope) scope, (Continuation) continuation);
        Unit unit = Unit.INSTANCE;
        // Executed on the copy rather than this instance, so the scope used is the one just passed
        // to invoke.
        copy.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        CoroutineScope scope = (CoroutineScope) this.scope;
        Object suspended = IntrinsicsKt.getCOROUTINE_SUSPENDED();
        // Rethrows a failed resumption before any launch, so either all three jobs start or none
        // do.
        ResultKt.throwOnFailure(obj);
        // Start the activity's collectors in this coroutine's scope.
        BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (s, c) -> EmailCodeCollectJobKt.EmailCodeCollectJob(activity, c));
        BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (s, c) -> EmailCodeCombineJobKt.EmailCodeCombineJob(activity, c));
        // Each launch returns without waiting, and the same CoroutineStart.DEFAULT and empty
        // context apply to all three jobs.
        BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (s, c) -> EmailCodeErrorCollectJobKt.EmailCodeErrorCollectJob(activity, c));
        return Unit.INSTANCE;
    }
}
