/*
 * A coroutine body that opens RidingDataV2Activity from the captured context and then pops the
 * captured NavHostController's back stack.
 */
package app.navigation2;

import android.content.Context;
import android.content.Intent;
import com.valvivio.novuto.dashboard.RidingDataV2Activity;


import androidx.navigation.NavHostController;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

public final class RidingDataLaunchCoroutine
extends SuspendLambda
implements Function2<Object, Object, Object> {
    /**
     * Used both to build the Intent and to start the activity.
     */
    public final Context context;
    public final NavHostController navigator;

    public RidingDataLaunchCoroutine(Context context, NavHostController navigator, Continuation continuation) {
        super(2, continuation);
        this.context = context;
        this.navigator = navigator;
    }

    public final Continuation create(Object value, Continuation continuation) {
        // Each start gets a new instance bound to the same context and navigator and to the given
        // continuation; value is not read.
        return new RidingDataLaunchCoroutine(this.context, this.navigator, continuation);
    }

    public final Object invoke(Object scope, Object continuation) {
        // Starts the body at once, with Unit as the resumed value.
        return ((RidingDataLaunchCoroutine)this.create((CoroutineScope)scope, (Continuation)continuation)).invokeSuspend(kotlin.Unit.INSTANCE);
    }

    public final Object invokeSuspend(Object result) {
        CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
        // A failed resume result is rethrown here, before any side effect.
        kotlin.ResultKt.throwOnFailure(result);
        Context context = this.context;
        // The activity is started before navigator.popBackStack() runs. The body returns unit
        // without ever suspending.
        context.startActivity(new Intent(context, RidingDataV2Activity.class));
        this.navigator.popBackStack();
        return kotlin.Unit.INSTANCE;
    }
}
