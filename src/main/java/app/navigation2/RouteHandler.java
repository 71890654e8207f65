/*
 * Holds two process-wide flows that carry routing requests taken from incoming intents: a hash
 * route string and a pop-to-main flag.
 */
package app.navigation2;

import android.content.Intent;

import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlowKt;

public final class RouteHandler {
    public static final RouteHandler INSTANCE = new RouteHandler();
    public static final MutableStateFlow<String> hashRouteFlow;
    public static final MutableStateFlow<Boolean> popToMainFlow;

    static {
        hashRouteFlow = StateFlowKt.MutableStateFlow(null);
        popToMainFlow = StateFlowKt.MutableStateFlow(Boolean.FALSE);
    }

    public static void handleIntent(Intent intent) {
        Object object = null;
        String string = intent != null ? intent.getStringExtra("h5_hash_route") : null;
        // Always overwritten, so a null intent or one without h5_hash_route clears any previous
        // route to null.
        RouteHandler.hashRouteFlow.setValue(string);
        if (intent != null && intent.getBooleanExtra("h5_pop_to_main", false)) {
            // Only ever raised here; this class never sets it back to FALSE.
            RouteHandler.popToMainFlow.setValue(Boolean.TRUE);
        }
    }
}
