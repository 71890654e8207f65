/*
 * Runnable posted to a WebView to act on it later. Mode 1 fires the 'tabshow' and then 'resize'
 * window events in the page, and every other mode clears the view's navigation history. The scope
 * constructor fixes mode 2, which takes the default history-clearing branch, and does not keep the
 * scope.
 */
package app.bridge3;

import android.webkit.WebView;

import kotlin.ResultKt;
import kotlinx.coroutines.CoroutineScope;

public final class WebViewTask implements Runnable {
    public final int mode;
    public final WebView view;

    public WebViewTask(WebView view, int mode) {
        this.mode = mode;
        this.view = view;
    }

    public WebViewTask(CoroutineScope scope, WebView view) {
        this.mode = 2;
        this.view = view;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                WebView webView = this.view;

                // failures are wrapped and dropped
                try {
                    webView.clearHistory();
                } catch (Throwable e) {
                    ResultKt.createFailure(e);
                }

                return;
            }
            case 1:
                // Both events go out in one script, and an error inside the page stops the rest
                // silently.
                this.view.evaluateJavascript(
                        "(function(){try{window.dispatchEvent(new Event('novuto:tabshow'));window.dispatchEvent(new Event('resize'));}catch(e){}})()",
                        null);
                return;
            default: {
                WebView webView = this.view;

                try {
                    webView.clearHistory();
                } catch (Throwable e) {
                    ResultKt.createFailure(e);
                }

                return;
            }
        }
    }
}
