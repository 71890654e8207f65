/*
 * Adapts WebView chrome callbacks so page console output goes to Logcat. Geolocation and camera or
 * microphone requests are granted only when the origin equals H5_ASSET_ORIGIN, and file inputs are
 * handed to an app-supplied launcher. File selection shares state through FileChooser:
 * filePathCallback holds the single pending WebView callback, and chooserCallback must be set
 * beforehand or the request is declined.
 */
package app.webbridge

import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.ConsoleMessage
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

/** 桥接 WebView 的 Chrome 客户端：处理控制台消息、地理位置权限、音视频权限请求以及文件选择。 */
class BridgeChromeClient : WebChromeClient() {

    /** 将 JS console 输出镜像到 Android Logcat。 */
    override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
        // A null message returns false so WebView applies its default handling; true marks it
        // handled.
        val msg = consoleMessage ?: return false
        // TIP and DEBUG levels fall through to INFO.
        val priority = when (msg.messageLevel()) {
            ConsoleMessage.MessageLevel.ERROR -> Log.ERROR
            ConsoleMessage.MessageLevel.WARNING -> Log.WARN
            ConsoleMessage.MessageLevel.LOG -> Log.DEBUG
            else -> Log.INFO
        }
        Log.println(
            priority,
            "H5Console",
            "[${msg.messageLevel()}] ${msg.message()} @ ${msg.sourceId()}:${msg.lineNumber()}"
        )
        return true
    }

    /** 显示地理位置权限提示，只向本地 H5 页面授予权限。 */
    override fun onGeolocationPermissionsShowPrompt(
        origin: String?,
        callback: GeolocationPermissions.Callback?
    ) {
        // The third argument, false, means the decision is not retained, so later requests prompt
        // again.
        callback?.invoke(origin, UrlOrigin.originOf(origin) == H5_ASSET_ORIGIN, false)
    }

    /** 批准本地 H5 页面发起的权限请求（摄像头、麦克风），其他来源拒绝。 */
    override fun onPermissionRequest(request: PermissionRequest?) {
        request ?: return
        val resources = request.resources ?: emptyArray()
        // Only audio and video capture can ever be granted; for example, a request for video plus
        // protected media is granted just video.
        val granted = resources.filter { res ->
            res == PermissionRequest.RESOURCE_AUDIO_CAPTURE ||
                    res == PermissionRequest.RESOURCE_VIDEO_CAPTURE
        }.toTypedArray()

        Log.i(
            "BridgeWebView",
            "onPermissionRequest origin=${request.origin} resources=${resources.joinToString()}"
        )

        // 在主线程授予请求中的音视频权限。
        Handler(Looper.getMainLooper()).post {
            // The origin check runs inside the posted task, so both grant and deny happen on the
            // main thread.
            if (UrlOrigin.originOf(request.origin?.toString()) == H5_ASSET_ORIGIN) request.grant(granted) else request.deny()
        }
    }

    /** WebView 发起的权限请求被取消时调用。 */
    override fun onPermissionRequestCanceled(request: PermissionRequest?) {
        Log.i("BridgeWebView", "onPermissionRequestCanceled")
    }

    /** 处理 WebView 发起的文件选择请求（input[type=file], file picker）。 */
    override fun onShowFileChooser(
        webView: WebView?,
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: FileChooserParams?
    ): Boolean {
        // Any earlier pending callback is completed with null before being replaced, so only one
        // request is outstanding.
        FileChooser.filePathCallback?.onReceiveValue(null)
        FileChooser.filePathCallback = filePathCallback

        val chooserCallback = FileChooser.chooserCallback
        // Without a launcher or a callback, the request completes with no files and returns false.
        if (chooserCallback == null || filePathCallback == null) {
            FileChooser.filePathCallback = null
            filePathCallback?.onReceiveValue(null)
            return false
        }

        // A failing or absent createIntent falls back to an openable image GET_CONTENT intent.
        var intent = try {
            fileChooserParams?.createIntent()
        } catch (e: Exception) {
            null
        }

        if (intent == null) {
            intent = Intent(Intent.ACTION_GET_CONTENT).apply {
                addCategory(Intent.CATEGORY_OPENABLE)
                type = "image/*"
            }
        }

        if (intent.type.isNullOrBlank()) {
            intent.type = "image/*"
        }

        if (fileChooserParams?.mode == FileChooserParams.MODE_OPEN_MULTIPLE) {
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        }

        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

        // If launching the intent throws, it retries wrapped in a system chooser. A second failure
        // clears the stored callback, answers null and returns false.
        try {
            chooserCallback.invoke(intent)
        } catch (e: Exception) {
            try {
                val chooser = Intent.createChooser(intent, "选择图片")
                chooserCallback.invoke(chooser)
            } catch (e1: Exception) {
                FileChooser.filePathCallback = null
                filePathCallback.onReceiveValue(null)
                return false
            }
        }

        // Returning true tells WebView the callback stays pending in FileChooser.filePathCallback.
        return true
    }
}
