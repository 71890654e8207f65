/*
 * Opens a page of the web shell. It selects the home tab with the tab bar shown, loads index.html
 * with the page as the URL fragment into the current WebView, and reports the page through
 * onLoaded. create keeps the scope in L$0 so that invokeSuspend can hand it to WebViewTask. Unlike
 * the nearby coroutines that discard the body's value, invoke returns invokeSuspend's own result.
 */
package app.bridge3;

import android.webkit.WebView;

import androidx.compose.runtime.MutableState;

import kotlinx.coroutines.flow.MutableStateFlow;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

public final class LoadPageCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public Object L$0;
    public final String page;
    public final MainViewModel state;
    public final Function1 onLoaded;
    public final MutableState webViewState;

    public LoadPageCoroutine(String page, MainViewModel state, Function1 onLoaded, MutableState webViewState, Continuation completion) {
        super(2, completion);
        this.page = page;
        this.state = state;
        this.onLoaded = onLoaded;
        this.webViewState = webViewState;
    }

    @Override
    public final Continuation create(Object scope, Continuation completion) {
        LoadPageCoroutine loadPageCoroutine = new LoadPageCoroutine(this.page, this.state, this.onLoaded, this.webViewState, completion);
        loadPageCoroutine.L$0 = scope;
        return loadPageCoroutine;
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        return ((LoadPageCoroutine) this.create((CoroutineScope) scope, (Continuation) completion)).invokeSuspend(kotlin.Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        CoroutineScope scope = (CoroutineScope) this.L$0;
        Object suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
        kotlin.ResultKt.throwOnFailure(result);
        // A null page does nothing at all, leaving the tab state untouched.
        if (this.page == null) {
            return kotlin.Unit.INSTANCE;
        } else {
            AppTab home = AppTab.HOME;
            MainViewModel viewModel = this.state;
            // switch to the home tab and show the tab bar unless already so
            MutableStateFlow uiState = viewModel.getTabState();
            MainShellState current = (MainShellState) uiState.getValue();
            // The state is written only when the tab or bar visibility would actually change, so
            // repeated loads do not emit a new value.
            if (current.getSelectedTab() != home || !current.getTabBarVisible()) {
                uiState.setValue(MainShellState.copy(current, home, true, 4));
            }
            WebView webView = (WebView) this.webViewState.getValue();
            // The tab state is already updated by this point. A missing WebView therefore still
            // leaves the home tab selected, but nothing is loaded and onLoaded is not called.
            if (webView == null) {
                return kotlin.Unit.INSTANCE;
            } else {
                // No separator is added, so the base URL must end with its own: a base of B/ and a
                // page of routes give B/index.html#routes.
                webView.loadUrl(viewModel.getBaseUrl() + "index.html#" + this.page);
                if (MainShellKt.isMyRoutesFromRide(this.page)) {
                    // The scope constructor gives WebViewTask mode 2, which clears this view's
                    // history 400 ms later rather than at once.
                    webView.postDelayed(new WebViewTask(scope, webView), 400L);
                }

                // onLoaded receives the page only after loadUrl has been issued.
                this.onLoaded.invoke(this.page);
                return kotlin.Unit.INSTANCE;
            }
        }
    }
}
