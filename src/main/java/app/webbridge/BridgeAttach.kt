package app.webbridge

import android.annotation.SuppressLint
import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import com.valvivio.novuto.core.bridge.WebBridge
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/** Name under which the page reaches [WebBridge.call]. */
const val NATIVE_BRIDGE_NAME = "NovutoNative"

/** Pages may call the bridge only from this origin, the local H5 assets. */
const val H5_ASSET_ORIGIN = "https://appassets.androidplatform.net"

/**
 * Binds this registry to [webView]: a [WebBridge] for the page's calls and
 * [BridgeRegistry.callback] so native events reach the page through
 * `window.NovutoBridge.__emit(event, payload)`. The caller installs the clients; its WebViewClient
 * must keep [WebBridge.currentUrl] up to date (see BridgeWebViewClient). [isRoot] marks the home
 * tab's WebView; nothing in the tree tells what else it changed, so it changes nothing here.
 */
@SuppressLint("JavascriptInterface")
fun BridgeRegistry.attach(webView: WebView, scope: CoroutineScope, isRoot: Boolean): WebBridge {
    val bridge = WebBridge(this, scope, setOf(H5_ASSET_ORIGIN))
    bridge.webViewRef = WeakReference(webView)
    webView.settings.domStorageEnabled = true
    webView.addJavascriptInterface(bridge, NATIVE_BRIDGE_NAME)
    val mainHandler = Handler(Looper.getMainLooper())
    callback = { event, payloadJs ->
        // The event name becomes a JS string literal; the payload is already a JS expression.
        val eventJs = Json.encodeToString(String.serializer(), event)
        val js = "window.NovutoBridge && window.NovutoBridge.__emit($eventJs, $payloadJs)"
        if (Looper.myLooper() == Looper.getMainLooper()) {
            bridge.webViewRef?.get()?.evaluateJavascript(js, null)
        } else {
            mainHandler.post { bridge.webViewRef?.get()?.evaluateJavascript(js, null) }
        }
    }
    return bridge
}
