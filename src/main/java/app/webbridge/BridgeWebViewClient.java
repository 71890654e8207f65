/*
 * Connects a WebView's page events to the shared WebBridge. On both page start and page finish it
 * first stores the URL on the bridge and then runs the optional callback with the view and URL, so
 * any callback already sees the bridge on that page. Each intercepted request is handled in one of
 * three ways: favicon requests get an empty 404, other requests with a URL go to the
 * ConstraintTracker, and anything else falls back to the WebView. Every SSL error is logged and
 * its load cancelled.
 */
package app.webbridge;

import kotlin.jvm.functions.Function2;
import java.util.Collections;

import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.util.Log;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.web.ConstraintTracker;

import com.valvivio.novuto.core.bridge.WebBridge;

/**
 * `WebViewClient` that serves intercepted requests through a
 * `ConstraintTracker`, forwards page start/finish events and
 * rejects SSL errors.
 */
public final class BridgeWebViewClient extends WebViewClient {

    /**
     * Asked for every intercepted request except favicon lookups; whatever it returns, null
     * included, goes straight back to the WebView.
     */
    public final ConstraintTracker requestResolver;
    /**
     * Optional; null skips the call. Invoked with the WebView and the URL after the bridge URL is
     * set.
     */
    public final Function2 onPageStartedCallback;
    public final WebBridge bridge;
    public final Function2 onPageFinishedCallback;

    public BridgeWebViewClient(ConstraintTracker debugLineStore, Function2 suspendFunction2, WebBridge webBridge, Function2 suspendFunction22) {
        super();
        this.requestResolver = debugLineStore;
        this.onPageStartedCallback = suspendFunction2;
        this.bridge = webBridge;
        this.onPageFinishedCallback = suspendFunction22;
    }

    @Override
    public final void onPageFinished(WebView webView, String str) {
        // Set before the finish callback runs, so that callback reads the bridge already pointing
        // at the finished page.
        this.bridge.setCurrentUrl(str);
        Function2 suspendFunction2 = this.onPageFinishedCallback;
        if (suspendFunction2 != null) {
            suspendFunction2.invoke(webView, str);
        }
    }

    @Override
    public final void onPageStarted(WebView webView, String str, Bitmap bitmap) {
        // The page's calls are checked against the page that is loading, from its start on.
        this.bridge.setCurrentUrl(str);
        Function2 suspendFunction2 = this.onPageStartedCallback;
        if (suspendFunction2 != null) {
            suspendFunction2.invoke(webView, str);
        }
    }

    @Override
    public final void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
        StringBuilder sb = new StringBuilder();
        sb.append("SSL error: ");
        // A null error or view is appended as the text "null", so a log line is written even with
        // missing arguments.
        sb.append(sslError != null ? sslError.toString() : null);
        sb.append(" url=");
        sb.append(webView != null ? webView.getUrl() : null);
        Log.e("BridgeWebView", sb.toString());
        // The load is always cancelled and never allowed to proceed, whatever the error kind.
        if (sslErrorHandler != null) {
            sslErrorHandler.cancel();
        }
    }

    @Override
    public final WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest webResourceRequest) {
        Uri uri;
        if (webResourceRequest != null && (uri = webResourceRequest.getUrl()) != null) {
            String lastPathSegment = uri.getLastPathSegment();
            if (lastPathSegment == null) {
                lastPathSegment = "";
            }
            if (lastPathSegment.equals("favicon.ico")) {
                // Answered locally with no body and no headers, so the resolver never sees favicon
                // requests.
                return new WebResourceResponse("image/x-icon", null, 404, "Not Found", Collections.emptyMap(), null);
            }
            return this.requestResolver.loadAsset(uri);
        }
        // With no request or no URL, null lets the WebView load the resource itself.
        return null;
    }
}
