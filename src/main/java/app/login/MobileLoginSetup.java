/*
 * A two-argument suspend lambda that launches three flow collectors for MobileLoginActivity, each
 * built from the activity alone. invoke uses create to get a copy carrying the scope, then runs
 * invokeSuspend on the copy immediately. invokeSuspend starts the collectors into the scope and
 * returns Unit without waiting.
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

import com.valvivio.novuto.MobileLoginActivity;

public final class MobileLoginSetup extends SuspendLambda implements Function2<Object, Object, Object> {

    public final MobileLoginActivity activity;
    /**
     * Stored by create; invokeSuspend casts it back to CoroutineScope.
     */
    public Object scope;

    public MobileLoginSetup(MobileLoginActivity activity, Continuation continuation) {
        super(2, continuation);
        this.activity = activity;
    }

    @Override
    public final Continuation create(Object scope, Continuation continuation) {
        MobileLoginSetup copy = new MobileLoginSetup(activity, continuation);
        copy.scope = scope;
        return copy;
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        // A first argument that is not a CoroutineScope fails with ClassCastException, so nothing
        // is launched.
        MobileLoginSetup copy = (MobileLoginSetup) create((CoroutineScope) scope, (Continuation) continuation);
        Unit unit = Unit.INSTANCE;
        copy.invokeSuspend(unit);
        // Unit is returned whatever invokeSuspend produced on the copy.
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        CoroutineScope scope = (CoroutineScope) this.scope;
        Object suspended = IntrinsicsKt.getCOROUTINE_SUSPENDED();
        // Rethrows a failure passed in on resumption before any collector starts.
        ResultKt.throwOnFailure(obj);
        // Start the activity's collectors in this coroutine's scope.
        BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new MobileLoginPrimaryFlowCollector(activity));
        BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new MobileLoginCombinedFlowCollector(activity));
        // The collectors run concurrently as children of scope and are cancelled with it.
        BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new MobileLoginSecondaryFlowCollector(activity));
        return Unit.INSTANCE;
    }
}
