/*
 * WebViewClient that runs its script in the page each time a page finishes loading, and hands the
 * result to a new JsResultCallback that holds onLoaded and the stored WebView.
 */
package app.login;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import kotlin.jvm.functions.Function0;

public final class JsInjectingWebViewClient extends WebViewClient {
    public final String script;
    public final Function0 onLoaded;
    public final WebView view;

    public JsInjectingWebViewClient(String script, Function0 onLoaded, WebView view) {
        this.script = script;
        this.onLoaded = onLoaded;
        this.view = view;
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
        // The null check covers only the view passed in; the callback still acts on the WebView
        // stored at construction.
        if (view != null) {
            JsResultCallback callback = new JsResultCallback(this, this.onLoaded, this.view);
            // evaluateJavascript is asynchronous; the callback runs later with the script's
            // result.
            view.evaluateJavascript(this.script, callback);
        }
    }
}
