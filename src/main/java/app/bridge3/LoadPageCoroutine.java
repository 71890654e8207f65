package app.bridge3;

import android.webkit.WebView;

import m0.T_2;

import t4.n0_2;

public final class LoadPageCoroutine extends X3.i implements f4.e_2 {
    public Object L$0;
    public final String page;
    public final MainViewModel state;
    public final f4.c_2 onLoaded;
    public final T_2 webViewState;

    public LoadPageCoroutine(String page, MainViewModel state, f4.c_2 onLoaded, T_2 webViewState, V3.c_2 completion) {
        super(2, completion);
        this.page = page;
        this.state = state;
        this.onLoaded = onLoaded;
        this.webViewState = webViewState;
    }

    @Override
    public final V3.c_2 create(Object scope, V3.c_2 completion) {
        LoadPageCoroutine loadPageCoroutine = new LoadPageCoroutine(this.page, this.state, this.onLoaded, this.webViewState, completion);
        loadPageCoroutine.L$0 = scope;
        return loadPageCoroutine;
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        return ((LoadPageCoroutine) this.create((q4.x_2) scope, (V3.c_2) completion)).invokeSuspend(R3.v_2.a);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        q4.x_2 scope = (q4.x_2) this.L$0;
        Object suspended = W3.a_2.COROUTINE_SUSPENDED;
        W4.l_2.I(result);
        // A null page does nothing at all, not even the tab switch.
        if (this.page == null) {
            return R3.v_2.a;
        } else {
            AppTab home = AppTab.HOME;
            MainViewModel viewModel = this.state;
            // switch to the home tab and show the tab bar unless already so
            n0_2 uiState = viewModel.uiState;
            MainShellState current = (MainShellState) uiState.getValue();
            // State is written only when the tab or the bar differs, which avoids a redundant
            // update.
            if (current.selectedTab != home || !current.tabBarVisible) {
                uiState.k(null, MainShellState.copy(current, home, true, 4));
            }
            WebView webView = (WebView) this.webViewState.getValue();
            if (webView == null) {
                // With no WebView yet, the tab still switches, but nothing loads and onLoaded is
                // not called.
                return R3.v_2.a;
            } else {
                // A page of "routes" loads baseUrl + "index.html#routes".
                webView.loadUrl(viewModel.baseUrl + "index.html#" + this.page);
                if (MainShellKt.isMyRoutesFromRide(this.page)) {
                    // History is cleared 400 ms later.
                    webView.postDelayed(new WebViewTask(scope, webView), 400L);
                }

                // onLoaded runs after the load is started, not after it has finished.
                this.onLoaded.invoke(this.page);
                return R3.v_2.a;
            }
        }
    }
}
