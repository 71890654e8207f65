/*
 * Answers WebView resource requests with ConstraintTracker.loadAsset when it returns a response.
 * Otherwise, or with a null tracker, the default WebViewClient handling loads the request.
 */
package app.login

import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import app.web.ConstraintTracker

class WebResourceInterceptClient(
    private val interceptor: ConstraintTracker?,
) : WebViewClient() {

    override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest): WebResourceResponse? {
        interceptor?.loadAsset(request.url)?.let { return it }
        return super.shouldInterceptRequest(view, request)
    }
}
