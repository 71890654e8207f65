package app.web

import android.content.Context
import java.net.URLConnection

/**
 * Serves files from the app's assets to the WebView, as the H5 pages under
 * https://appassets.androidplatform.net/ ask for them (see [ConstraintTracker.loadAsset]).
 */
class LocalAssetHandler(val context: Context) {
    companion object {
        /** The MIME type a file name suggests; unknown names are sent as plain text. */
        @JvmStatic
        fun getMimeType(path: String): String {
            val name = path.substringBefore('?').substringBefore('#')
            return when (name.substringAfterLast('.', "").lowercase()) {
                "js", "mjs" -> "text/javascript"
                "css" -> "text/css"
                "html", "htm" -> "text/html"
                "json" -> "application/json"
                "svg", "svgz" -> "image/svg+xml"
                "wasm" -> "application/wasm"
                "woff" -> "font/woff"
                "woff2" -> "font/woff2"
                "ttf" -> "font/ttf"
                "mp4" -> "video/mp4"
                "webp" -> "image/webp"
                else -> URLConnection.guessContentTypeFromName(name) ?: "text/plain"
            }
        }
    }
}

/** The handler a [PathMatcher] hands its requests to. */
class PathHandler(val assetHandler: LocalAssetHandler)

/**
 * Matches request URLs on [authority] whose path starts with [pathPrefix], over https (and over
 * http only when [httpEnabled]).
 */
class PathMatcher(
    val authority: String,
    val pathPrefix: String,
    val httpEnabled: Boolean,
    val handler: PathHandler,
) {
    /** A route on the app's own asset domain, https only. */
    constructor(path: String, handler: LocalAssetHandler) : this(APP_ASSETS_AUTHORITY, path, false, PathHandler(handler))

    init {
        require(pathPrefix.startsWith("/") && pathPrefix.endsWith("/")) { "Path should start and end with a slash" }
    }

    companion object {
        const val APP_ASSETS_AUTHORITY = "appassets.androidplatform.net"
    }
}

/** One route of the asset router: a path prefix and the handler for it. */
typealias PathRoute = PathMatcher

/** Routes WebView requests to local assets: [ConstraintTracker] built with a list of [PathRoute]s. */
typealias AssetRouter = ConstraintTracker
