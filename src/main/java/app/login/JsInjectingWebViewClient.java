package app.login;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import functional.Thunk;

public final class JsInjectingWebViewClient extends WebViewClient {
    public final String script;
    public final Thunk onLoaded;
    public final WebView view;

    public JsInjectingWebViewClient(String script, Thunk onLoaded, WebView view) {
        this.script = script;
        this.onLoaded = onLoaded;
        this.view = view;
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
        // A null view skips the script entirely, and onLoaded is then never called.
        if (view != null) {
            JsResultCallback callback = new JsResultCallback(this, this.onLoaded, this.view);
            // The callback destroys the stored view, not necessarily the one passed here.
            view.evaluateJavascript(this.script, callback);
        }
    }
}
