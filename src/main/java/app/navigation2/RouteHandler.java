package app.navigation2;

import android.content.Intent;

import t4.n0_2;

public final class RouteHandler {
    public static final RouteHandler INSTANCE = new RouteHandler();
    public static final n0_2 hashRouteFlow;
    public static final n0_2 popToMainFlow;

    static {
        hashRouteFlow = t4.s_2.c(null);
        popToMainFlow = t4.s_2.c(Boolean.FALSE);
    }

    public static void handleIntent(Intent intent) {
        Object object = null;
        // A null intent or a missing extra publishes null, which replaces any earlier hash route.
        String string = intent != null ? intent.getStringExtra("h5_hash_route") : null;
        RouteHandler.hashRouteFlow.j(string);
        // This method only ever sets the flag to true and never resets it.
        if (intent != null && intent.getBooleanExtra("h5_pop_to_main", false)) {
            RouteHandler.popToMainFlow.k(object, Boolean.TRUE);
        }
    }
}
