package app.bridge3;

import android.content.Context;

import java.util.Iterator;

import app.dialog.NavigationAction;
import app.navigation2.NavActionLambda;
import app.ride.DeferredActionInvoker;
import app.webbridge.BridgeRegistry;

public final class RegisterNavCoroutine extends X3.i implements f4.e_2 {
    public Object L$0;
    public final MainViewModel state;
    public final Context context;
    public final k2.A_2 client;

    public RegisterNavCoroutine(MainViewModel state, Context context, k2.A_2 client, V3.c_2 completion) {
        super(2, completion);
        this.state = state;
        this.context = context;
        this.client = client;
    }

    @Override
    public final V3.c_2 create(Object scope, V3.c_2 completion) {
        RegisterNavCoroutine registerNavCoroutine = new RegisterNavCoroutine(this.state, this.context, this.client, completion);
        registerNavCoroutine.L$0 = scope;
        return registerNavCoroutine;
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        RegisterNavCoroutine coroutine = (RegisterNavCoroutine) this.create((q4.x_2) scope, (V3.c_2) completion);
        coroutine.invokeSuspend(R3.v_2.a);
        return R3.v_2.a;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        // L$0 is set only in create, so this must run on an instance returned by create.
        q4.x_2 scope = (q4.x_2) this.L$0;
        Object suspended = W3.a_2.COROUTINE_SUSPENDED;
        W4.l_2.I(result);
        // These four action objects are created once and shared by all the handlers below.
        NavigationAction navigationAction = new NavigationAction(this.context, 5);
        NavActionLambda navActionLambda = new NavActionLambda(this.client, 1);
        DeferredActionInvoker deferredActionInvoker = new DeferredActionInvoker(this.client, 7);
        // The opener receives the coroutine scope, so it is tied to this coroutine's lifetime.
        ExternalUrlOpener externalUrlOpener = new ExternalUrlOpener(scope, this.context);

        MainViewModel viewModel = this.state;
        // Order: profile, data, home, route. Each bridge gets its own AppBridgeHandler, registered
        // under "nav".
        Iterator iterator = M0.c_2.C(new BridgeRegistry[]{viewModel.profileBridge, viewModel.dataBridge, viewModel.homeBridge, viewModel.routeBridge}).iterator();

        while (iterator.hasNext()) {
            ((BridgeRegistry) iterator.next()).register("nav", new AppBridgeHandler(viewModel, navigationAction, navActionLambda, deferredActionInvoker, externalUrlOpener));
        }

        return R3.v_2.a;
    }
}
