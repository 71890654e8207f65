/*
 * Gives a WebView page a JavaScript-callable entry point and answers it by callback ID. The call
 * method checks whether the origin of currentUrl is in allowedModules. A failed check launches
 * OriginRejection; otherwise BridgeCallContinuation is launched with the request. resolveCallback
 * turns a BridgeResult into JSON and runs window.NovutoBridge.__resolve in the referenced WebView.
 */
package com.valvivio.novuto.core.bridge

import android.webkit.JavascriptInterface
import android.webkit.WebView
import app.webbridge.BridgeCallContinuation
import app.webbridge.BridgeRegistry
import app.webbridge.OriginRejection
import app.webbridge.UrlOrigin
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class WebBridge(
    val bridge: BridgeRegistry,
    scope: CoroutineScope,
    private val allowedModules: Set<String>,
) {
    private val scope: CoroutineScope = scope

    /**
     * Held weakly so the bridge does not keep the WebView alive; once the reference is cleared,
     * results are dropped.
     */
    @Volatile var webViewRef: WeakReference<WebView>? = null
    @Volatile var currentUrl: String? = null

    @JavascriptInterface
    fun call(module: String, action: String, params: String, callbackId: String) {
        // If originOf returns null, the comparison with true fails and the call is rejected.
        val originOk = UrlOrigin.originOf(currentUrl)
            ?.let(allowedModules::contains) == true

        if (!originOk) {
            scope.launch(block = OriginRejection(this@WebBridge, callbackId, null) as suspend CoroutineScope.() -> Unit)
            return
        }

        scope.launch {
            BridgeCallContinuation(
                this@WebBridge,
                module,
                action,
                params,
                callbackId,
            )
        }
    }

    fun resolveCallback(
        callbackId: String,
        result: BridgeResult,
    ) {
        val payload = UrlOrigin.json.encodeToString(BridgeResult.serializer(), result)
        // Backslashes are doubled first, so the backslash added before a quote is not doubled
        // again; for example, a'b becomes a\'b.
        val safeId = callbackId.replace("\\", "\\\\").replace("'", "\\'")
        val script =
            "window.NovutoBridge && window.NovutoBridge.__resolve('$safeId', $payload)"
        webViewRef?.get()?.evaluateJavascript(script, null)
    }
}
