package app.navigation2;

import android.content.Context;
import android.content.Intent;

import com.valvivio.novuto.dashboard.RidingDataV2Activity;

import k2.A_2;

import q4.x_2;

public final class RidingDataLaunchCoroutine
extends X3.i
implements f4.e_2 {
    public final Context context;
    public final A_2 navigator;

    public RidingDataLaunchCoroutine(Context context, A_2 navigator, V3.c_2 continuation) {
        super(2, continuation);
        this.context = context;
        this.navigator = navigator;
    }

    /**
     * Each start gets a fresh instance carrying the same context and navigator. The value argument
     * is not used.
     */
    public final V3.c_2 create(Object value, V3.c_2 continuation) {
        return new RidingDataLaunchCoroutine(this.context, this.navigator, continuation);
    }

    public final Object invoke(Object scope, Object continuation) {
        return ((RidingDataLaunchCoroutine)this.create((x_2)scope, (V3.c_2)continuation)).invokeSuspend(R3.v_2.a);
    }

    public final Object invokeSuspend(Object result) {
        W3.a_2 suspended = W3.a_2.COROUTINE_SUSPENDED;
        W4.l_2.I(result);
        Context context = this.context;
        // The activity is started before navigator.l() runs. The body returns unit without ever
        // suspending.
        context.startActivity(new Intent(context, RidingDataV2Activity.class));
        this.navigator.l();
        return R3.v_2.a;
    }
}
