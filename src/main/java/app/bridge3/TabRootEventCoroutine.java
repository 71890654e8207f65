/*
 * Sends a tab's WebView back toward its root page. Once a reset epoch is set, it fires a custom
 * 'tabroot' window event carrying the tab's route path, then clears that view's history after 400
 * ms. rootRoutes is a mutable set, shared with the caller, that remembers which tabs have been
 * seen, and views maps each tab to its WebView. The body runs once without suspending.
 */
package app.bridge3;

import android.webkit.WebView;

import java.util.Map;
import java.util.Set;

import androidx.compose.runtime.State;
import androidx.compose.runtime.MutableState;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

public final class TabRootEventCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public final AppTab route;
    public final Set rootRoutes;
    public final Map views;
    public final State tabState;

    public TabRootEventCoroutine(
        AppTab route,
        Set rootRoutes,
        Map views,
        MutableState tabState,
        Continuation completion
    ) {
        super(2, completion);
        this.route = route;
        this.rootRoutes = rootRoutes;
        this.views = views;
        this.tabState = tabState;
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        return new TabRootEventCoroutine(this.route, this.rootRoutes, this.views, (MutableState) this.tabState, completion);
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        return ((TabRootEventCoroutine) this.create((CoroutineScope) scope, (Continuation) completion)).invokeSuspend(kotlin.Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        Object suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
        kotlin.ResultKt.throwOnFailure(result);
        // While the epoch is still 0, nothing is recorded or dispatched, not even a first visit.
        if (((MainShellState) this.tabState.getValue()).getTabRootResetEpoch() == 0L) {
            return kotlin.Unit.INSTANCE;
        } else if (this.route == AppTab.RIDE) {
            return kotlin.Unit.INSTANCE;
        } else {
            AppTab tab = this.route;
            // A tab with no route path is skipped and is not recorded either.
            String path = AppTab.route(tab);
            if (path == null) {
                return kotlin.Unit.INSTANCE;
            } else {
                Set roots = this.rootRoutes;
                // the first visit only records the tab
                if (!roots.contains(tab)) {
                    // rootRoutes must be mutable. The tab is added in place, and the next run for
                    // this tab dispatches the event.
                    roots.add(tab);
                    return kotlin.Unit.INSTANCE;
                } else {
                    WebView view = (WebView) this.views.get(tab);
                    if (view == null) {
                        return kotlin.Unit.INSTANCE;
                    } else {
                        // Single quotes are escaped because the path sits inside a single-quoted
                        // JavaScript string; a path of it's becomes it\'s.
                        String script = "(function(){try{window.dispatchEvent(new CustomEvent('novuto:tabroot',{detail:{path:'"
                                + path.replace("'", "\\'") + "'}}));}catch(e){}})();";
                        view.evaluateJavascript(script, null);
                        // Mode 0 of WebViewTask clears this view's history once the 400 ms delay
                        // has passed.
                        view.postDelayed(new WebViewTask(view, 0), 400L);
                        return kotlin.Unit.INSTANCE;
                    }
                }
            }
        }
    }
}
