package auth

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import android.webkit.WebViewClient
import org.json.JSONObject

/**
 * Writes the login state into the H5 front end's localStorage, so the web app served from
 * https://appassets.androidplatform.net/ starts signed in (or signed out after [clear]).
 *
 * Each call loads an empty page under that origin in a throw-away WebView, runs the script and
 * destroys the view. Calls may come from any thread; the WebView work runs on the main thread.
 */
class H5AuthStateWriter {

    /** Stores the access token, the login mode ("phone", "email", "wechat") and the refresh token. */
    fun write(context: Context, accessToken: String, loginMode: String, refreshToken: String?) {
        val script = StringBuilder()
            .append(setItem(KEY_ACCESS_TOKEN, accessToken))
            .append(setItem(KEY_LOGIN_MODE, loginMode))
            .append(if (refreshToken.isNullOrBlank()) removeItem(KEY_REFRESH_TOKEN) else setItem(KEY_REFRESH_TOKEN, refreshToken))
            .toString()
        runScript(context, script)
    }

    /** Called after a token refresh: replaces both tokens and keeps the login mode. */
    fun onTokensChanged(context: Context, accessToken: String, refreshToken: String) {
        runScript(context, setItem(KEY_ACCESS_TOKEN, accessToken) + setItem(KEY_REFRESH_TOKEN, refreshToken))
    }

    /** Removes everything [write] stored. */
    fun clear(context: Context) {
        runScript(context, removeItem(KEY_ACCESS_TOKEN) + removeItem(KEY_REFRESH_TOKEN) + removeItem(KEY_LOGIN_MODE))
    }

    private fun setItem(key: String, value: String) =
        "localStorage.setItem(${JSONObject.quote(key)},${JSONObject.quote(value)});"

    private fun removeItem(key: String) = "localStorage.removeItem(${JSONObject.quote(key)});"

    private fun runScript(context: Context, script: String) {
        val appContext = context.applicationContext
        Handler(Looper.getMainLooper()).post {
            val view = WebView(appContext)
            view.settings.javaScriptEnabled = true
            view.settings.domStorageEnabled = true
            view.webViewClient = object : WebViewClient() {
                override fun onPageFinished(webView: WebView, url: String?) {
                    // The view is never attached to a layout; it is destroyed once the script ran.
                    webView.evaluateJavascript(script) { webView.destroy() }
                }
            }
            view.loadDataWithBaseURL(H5_ORIGIN, "", "text/html", "utf-8", null)
        }
    }

    companion object {
        private const val H5_ORIGIN = "https://appassets.androidplatform.net/"
        const val KEY_ACCESS_TOKEN = "access_token"
        const val KEY_REFRESH_TOKEN = "refresh_token"
        const val KEY_LOGIN_MODE = "login_mode"
    }
}
