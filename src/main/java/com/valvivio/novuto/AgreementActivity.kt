/*
 * Shows one agreement document in a WebView. onCreate reads the document id from the launching
 * intent, sets the title from it, and loads a local single-page app at a hash route built from
 * that id. Requests go through a WebResourceInterceptClient whose router sends every path under
 * "/" to a LocalAssetHandler. The WebView is kept in a field so that onDestroy can stop and
 * destroy it.
 */
package com.valvivio.novuto

import app.login.WebResourceInterceptClient

import app.web.AssetRouter
import app.web.LocalAssetHandler
import app.web.PathRoute

import android.os.Bundle
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.TextView
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge

import auth.applySystemBarInsets

/**
 * 协议文档承载页。
 *
 * 通过本地 `index.html#/agreement/{docId}` 渲染。
 */
class AgreementActivity : ComponentActivity() {

    companion object {
        /**
         * Intent extra key for the document id. A missing or blank value shows a toast and closes
         * the screen.
         */
        const val EXTRA_DOC_ID = "novuto.agreement.docId"
    }

    private var webView: WebView? = null

    /** Every id looked up here is in this screen's layout, so a lookup never returns null. */
    override fun <T : View> findViewById(id: Int): T = super.findViewById<T>(id)!!

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_agreement)
        applySystemBarInsets()

        // orEmpty turns a missing extra into "", so the blank check below covers both cases. The
        // return is needed because finish() does not stop the rest of onCreate from running.
        val docId = intent.getStringExtra(EXTRA_DOC_ID).orEmpty()
        if (docId.isBlank()) {
            Toast.makeText(this, R.string.agreement_doc_missing, Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        // 标题由 docId 驱动：privacy 为隐私协议，其余为用户协议。
        findViewById<TextView>(R.id.tv_agreement_title).text =
            if (docId == "privacy") {
                getString(R.string.agreement_title_privacy)
            } else {
                getString(R.string.agreement_title_user)
            }
        findViewById<TextView>(R.id.tv_back).setOnClickListener { finish() }

        val web = findViewById<WebView>(R.id.web_agreement)
        webView = web
        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        web.settings.allowFileAccess = false
        web.webChromeClient = WebChromeClient()

        // 协议文档走本地静态资源入口；仅当入口位于 appassets 域名下时才拦截本地资源。
        val baseUrl = "${"https://appassets.androidplatform.net/".trimEnd('/')}/"
        val assetRouter: AssetRouter? =
            if (baseUrl.startsWith("https://appassets.androidplatform.net", false)) {
                val handlers = ArrayList<Pair<String, LocalAssetHandler>>()
                handlers.add(Pair("/", LocalAssetHandler(this)))
                val routes = ArrayList<PathRoute>()
                for (handler in handlers) {
                    routes.add(PathRoute(handler.first, handler.second))
                }
                AssetRouter(routes)
            } else {
                null
            }
        web.webViewClient = WebResourceInterceptClient(assetRouter)
        val url = "${baseUrl}index.html#/agreement/$docId?source=register"
        web.loadUrl(url)
    }

    /**
     * Stops loading and destroys the WebView before super.onDestroy. It then drops the reference
     * so the destroyed view is not used again.
     */
    override fun onDestroy() {
        webView?.let {
            it.stopLoading()
            it.destroy()
        }
        webView = null
        super.onDestroy()
    }
}
