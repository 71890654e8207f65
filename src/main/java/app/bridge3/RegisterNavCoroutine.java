/*
 * Installs a "nav" bridge handler on each of the view model's four web bridges. invokeSuspend
 * builds four action objects once, from the context, the NavHostController and the scope that
 * create saved in L$0. It then gives each bridge its own AppBridgeHandler wrapping those same
 * shared action objects. invoke runs the body at once and returns Unit, since nothing here
 * suspends.
 */
package app.bridge3;

import android.content.Context;

import java.util.Iterator;

import app.dialog.NavigationAction;
import app.navigation2.NavActionLambda;
import app.ride.DeferredActionInvoker;
import app.webbridge.BridgeRegistry;
import androidx.navigation.NavHostController;
import kotlin.collections.CollectionsKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

public final class RegisterNavCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public Object L$0;
    public final MainViewModel state;
    public final Context context;
    public final NavHostController client;

    public RegisterNavCoroutine(MainViewModel state, Context context, NavHostController client, Continuation completion) {
        super(2, completion);
        this.state = state;
        this.context = context;
        this.client = client;
    }

    @Override
    public final Continuation create(Object scope, Continuation completion) {
        RegisterNavCoroutine registerNavCoroutine = new RegisterNavCoroutine(this.state, this.context, this.client, completion);
        registerNavCoroutine.L$0 = scope;
        return registerNavCoroutine;
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        RegisterNavCoroutine coroutine = (RegisterNavCoroutine) this.create((CoroutineScope) scope, (Continuation) completion);
        coroutine.invokeSuspend(kotlin.Unit.INSTANCE);
        return kotlin.Unit.INSTANCE;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        CoroutineScope scope = (CoroutineScope) this.L$0;
        Object suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
        kotlin.ResultKt.throwOnFailure(result);
        NavigationAction navigationAction = new NavigationAction(this.context, 5);
        NavActionLambda navActionLambda = new NavActionLambda(this.client, 1);
        DeferredActionInvoker deferredActionInvoker = new DeferredActionInvoker(this.client, 7);
        // ExternalUrlOpener receives the scope this coroutine runs in, taken from L$0.
        ExternalUrlOpener externalUrlOpener = new ExternalUrlOpener(scope, this.context);

        MainViewModel viewModel = this.state;
        // Registration order is home, profile, route, then data. Each bridge is read from the view
        // model only at this moment, so a bridge swapped in later is not registered by this code.
        Iterator iterator = CollectionsKt.listOf(new BridgeRegistry[]{viewModel.getHomeBridge(), viewModel.getProfileBridge(), viewModel.getRouteBridge(), viewModel.getDataBridge()}).iterator();

        while (iterator.hasNext()) {
            // The actions return Object, not Unit, so they go in as raw function types; the handler
            // ignores what they return.
            ((BridgeRegistry) iterator.next()).register("nav", new AppBridgeHandler(viewModel, (Function0) navigationAction, (Function1) navActionLambda, (Function0) deferredActionInvoker, externalUrlOpener));
        }

        return kotlin.Unit.INSTANCE;
    }
}
