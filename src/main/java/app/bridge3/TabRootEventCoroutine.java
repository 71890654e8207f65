package app.bridge3;

import android.webkit.WebView;

import java.util.Map;
import java.util.Set;

import m0.M0_2;
import m0.T_2;

public final class TabRootEventCoroutine extends X3.i implements f4.e_2 {
    public final AppTab route;
    public final Set rootRoutes;
    public final Map views;
    public final M0_2 tabState;

    public TabRootEventCoroutine(
        AppTab route,
        Set rootRoutes,
        Map views,
        T_2 tabState,
        V3.c_2 completion
    ) {
        super(2, completion);
        this.route = route;
        this.rootRoutes = rootRoutes;
        this.views = views;
        this.tabState = tabState;
    }

    @Override
    public final V3.c_2 create(Object value, V3.c_2 completion) {
        return new TabRootEventCoroutine(this.route, this.rootRoutes, this.views, (T_2) this.tabState, completion);
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        // The body runs at once, and its result is returned to the caller.
        return ((TabRootEventCoroutine) this.create((q4.x_2) scope, (V3.c_2) completion)).invokeSuspend(R3.v_2.a);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        Object suspended = W3.a_2.COROUTINE_SUSPENDED;
        W4.l_2.I(result);
        // An epoch of 0 disables the tab-root event completely, and the first visit is not
        // recorded either.
        if (((MainShellState) this.tabState.getValue()).tabRootResetEpoch == 0L) {
            return R3.v_2.a;
        } else if (this.route == AppTab.RIDE) {
            return R3.v_2.a;
        } else {
            AppTab tab = this.route;
            String path = AppTabRoutes.getRoutePath(tab);
            if (path == null) {
                return R3.v_2.a;
            } else {
                Set roots = this.rootRoutes;
                // the first visit only records the tab
                if (!roots.contains(tab)) {
                    // rootRoutes must be mutable, because it is changed here.
                    roots.add(tab);
                    return R3.v_2.a;
                } else {
                    // A tab whose view is not registered in views is skipped. It is still recorded
                    // as visited.
                    WebView view = (WebView) this.views.get(tab);
                    if (view == null) {
                        return R3.v_2.a;
                    } else {
                        String script = "(function(){try{window.dispatchEvent(new CustomEvent('novuto:tabroot',{detail:{path:'"
                                + o4.n_2.k0(path, "'", "\\'") + "'}}));}catch(e){}})();";
                        view.evaluateJavascript(script, null);
                        // History is cleared 400 ms after the event is dispatched.
                        view.postDelayed(new WebViewTask(view, 0), 400L);
                        return R3.v_2.a;
                    }
                }
            }
        }
    }
}
