package app.webbridge

import android.annotation.SuppressLint
import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import app.ride2.RouteLambda
import com.valvivio.novuto.core.bridge.WebBridge
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope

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
    // RouteLambda kind 3 emits the event on the page, on the main thread.
    @Suppress("UNCHECKED_CAST")
    callback = RouteLambda(3, bridge, mainHandler) as (String, String) -> Unit
    return bridge
}
