/*
 * Result handler that JsInjectingWebViewClient creates for each finished page; the string the
 * script returns is never read.
 */
package app.login;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import kotlin.jvm.functions.Function0;

// Destroys the WebView once the injected script has run, then notifies the caller.
public final class JsResultCallback implements ValueCallback<String> {
    public final Function0 onLoaded;
    public final WebView view;

    public JsResultCallback(JsInjectingWebViewClient client, Function0 onLoaded, WebView view) {
        this.onLoaded = onLoaded;
        this.view = view;
    }

    @Override
    public final void onReceiveValue(String value) {
        WebView webView = this.view;
        try {
            webView.destroy();
        } catch (Throwable th) {
            // A Throwable from destroy becomes a Kotlin failure result that is discarded, so
            // onLoaded still runs when destroy throws.
            kotlin.ResultKt.createFailure(th);
        }
        Function0 callback = this.onLoaded;
        // With a null onLoaded, destroying the WebView is all that happens.
        if (callback != null) {
            callback.invoke();
        }
    }
}
