/*
 * Handles share requests that arrive through the bridge as an action name plus a JSON string, and
 * answers each one with a BridgeResult code and message. Two actions send a webpage card or an
 * image to WeChat through an SDK client created once per instance. A third opens the system share
 * chooser with plain text. Private helpers parse the JSON, pick the chat or timeline scene, build
 * size-limited JPEG thumbnails and image files, and recycle bitmaps.
 */
package app.wechat

import app.webbridge.BridgeHandler
import com.valvivio.novuto.R
import com.valvivio.novuto.core.bridge.BridgeResult
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import androidx.core.content.FileProvider
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream

class WeChatShareBridge(
    private val appContext: Context
) : BridgeHandler {
    /**
     * If creation or registration throws, this stays null, and both WeChat actions then return
     * code 500 instead of failing.
     */
    private val wxApi: IWXAPI? = runCatching {
        WXAPIFactory.createWXAPI(appContext, "YOUR_WECHAT_APP_ID", true).also { it.registerApp("YOUR_WECHAT_APP_ID") }
    }.getOrNull()

    /**
     * Result codes used here: 0 success, 101 unknown action, 102 bad or missing input, 404 WeChat
     * not installed, 500 SDK, save or launch failure.
     */
    override suspend fun handle(action: String, params: String): Any? {
        return when (action) {
            "wechat" -> {
                // Checks run in the order SDK, installed client, then params, so a missing client
                // is reported before any parsing error.
                val api = wxApi ?: return BridgeResult(code = 500, message = "微信 SDK 未初始化")
                if (!api.isWXAppInstalled) return BridgeResult(code = 404, message = "未安装微信客户端")

                val payload = parseParams(params) ?: return BridgeResult(code = 102, message = "invalid params")
                // An absent or blank title falls back to a fixed default, while an absent
                // description becomes empty.
                val title = payload.getStringValue("title").orEmpty().ifBlank { "团骑邀请" }
                val description = payload.getStringValue("description").orEmpty()
                val link = payload.getStringValue("webpageUrl").orEmpty()
                if (link.isBlank()) return BridgeResult(code = 102, message = "missing webpageUrl")

                val scene = sceneFromString(payload.getStringValue("scene"))
                val webpageObject = WXWebpageObject().apply { webpageUrl = link }
                val mediaMessage = WXMediaMessage(webpageObject).apply {
                    // Title and description are cut to 512 and 1024 characters before being handed
                    // to the SDK.
                    this.title = title.take(512)
                    this.description = description.take(1024)
                    val thumbBase64 = payload.getStringValue("thumbBase64")?.takeIf { it.isNotBlank() }
                    // A decode failure yields null, and so does an empty result or one over 32768
                    // bytes; all of these fall through to the launcher icon thumbnail.
                    val thumbBytes = thumbBase64
                        ?.let {
                            // substringAfter with the whole string as fallback strips a data-URL
                            // prefix, so "data:image/png;base64,AAAA" becomes "AAAA", while a bare
                            // base64 string is left unchanged.
                            val pureBase64 = it.substringAfter(',', it)
                            runCatching { Base64.decode(pureBase64, Base64.DEFAULT) }.getOrNull()
                        }
                        ?.takeIf { bytes -> bytes.isNotEmpty() && bytes.size <= 32 * 1024 }
                        ?: readLauncherThumbBytes()
                    thumbData = thumbBytes
                }

                val req = SendMessageToWX.Req().apply {
                    // The millisecond timestamp gives each request its own transaction id, and the
                    // prefix separates link shares from image shares.
                    transaction = "team_ride_" + System.currentTimeMillis()
                    message = mediaMessage
                    this.scene = scene
                }
                // The SDK's boolean from sendReq maps directly to code 0 or 500.
                if (api.sendReq(req)) BridgeResult(code = 0, message = "ok") else BridgeResult(code = 500, message = "唤起微信失败")
            }

            "wechatImage" -> {
                val api = wxApi ?: return BridgeResult(code = 500, message = "微信 SDK 未初始化")
                if (!api.isWXAppInstalled) return BridgeResult(code = 404, message = "未安装微信客户端")

                val payload = parseParams(params) ?: return BridgeResult(code = 102, message = "invalid params")
                val imageData = payload.getStringValue("imageBase64").orEmpty()
                if (imageData.isBlank()) return BridgeResult(code = 102, message = "missing imageBase64")

                // A base64 decoding error and an empty decode are both reported as invalid
                // imageBase64.
                val bytes = runCatching {
                    val pureBase64 = imageData.substringAfter(',', imageData)
                    Base64.decode(pureBase64, Base64.DEFAULT)
                }.getOrNull()
                if (bytes == null || bytes.isEmpty()) {
                    return BridgeResult(code = 102, message = "invalid imageBase64")
                }

                // decodeByteArray returns null for bytes that are not a decodable image, which is
                // reported separately from bad base64.
                val originBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                    ?: return BridgeResult(code = 102, message = "decode image failed")
                // The finally block recycles the decoded bitmap on every exit, including the early
                // return when saving fails. For that reason the thumbnail must be built inside
                // this block.
                try {
                    val imageFile = saveShareImage(originBitmap)
                        ?: return BridgeResult(code = 500, message = "保存分享图片失败")
                    // The value given to WeChat is a content URI or a file path, depending on the
                    // installed client version.
                    val imagePath = getShareImagePath(api, imageFile)
                    val imageObject = WXImageObject().apply {
                        this.imagePath = imagePath
                    }
                    val mediaMessage = WXMediaMessage(imageObject).apply {
                        // The thumbnail is scaled from the same full bitmap before finally
                        // recycles it.
                        thumbData = compressThumbnail(originBitmap)
                    }
                    val req = SendMessageToWX.Req().apply {
                        transaction = "team_ride_img_${System.currentTimeMillis()}"
                        message = mediaMessage
                        scene = sceneFromString(payload.getStringValue("scene"))
                    }
                    return if (api.sendReq(req)) {
                        BridgeResult(code = 0, message = "ok")
                    } else {
                        BridgeResult(code = 500, message = "唤起微信失败")
                    }
                } finally {
                    originBitmap.recycleQuietly()
                }
            }

            "system" -> {
                val payload = parseParams(params) ?: return BridgeResult(code = 102, message = "invalid params")
                val title = payload.getStringValue("title").orEmpty().ifBlank { "分享" }
                val text = payload.getStringValue("text").orEmpty()
                val url = payload.getStringValue("url").orEmpty()
                // Text and url are joined with a newline only when both are present; text A with
                // url B gives "A\nB", and either one alone is used as is.
                val shareText = buildString {
                    if (text.isNotBlank()) append(text)
                    if (url.isNotBlank()) {
                        if (isNotEmpty()) append('\n')
                        append(url)
                    }
                }

                // At least one of text or url must be non-blank, because the title alone is not
                // shared.
                if (shareText.isBlank()) return BridgeResult(code = 102, message = "missing text/url")

                return try {
                    val intent = Intent(Intent.ACTION_SEND).apply {
                        type = "text/plain"
                        putExtra(Intent.EXTRA_SUBJECT, title)
                        putExtra(Intent.EXTRA_TEXT, shareText)
                        // NEW_TASK is required because the activity is started from the
                        // application context. It is also set on the chooser, since the chooser is
                        // the intent that actually gets started.
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    val chooser = Intent.createChooser(intent, title).apply {
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    appContext.startActivity(chooser)
                    BridgeResult(code = 0, message = "ok")
                } catch (e: Exception) {
                    BridgeResult(code = 500, message = e.message ?: "系统分享失败")
                }
            }

            else -> BridgeResult(code = 101, message = "action not found")
        }
    }

    // Falls back to the launcher icon as thumbnail, cut to the 32 KB thumbnail limit.
    private fun readLauncherThumbBytes(): ByteArray {
        // runCatching is inline, so the early return on a null decode exits this method directly
        // with an empty array. A thrown error also gives an empty array.
        return runCatching {
            val bitmap = BitmapFactory.decodeResource(appContext.resources, R.mipmap.ic_launcher) ?: return ByteArray(0)
            val scaledBitmap = Bitmap.createScaledBitmap(bitmap, 150, 150, true)
            val output = ByteArrayOutputStream()
            scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 75, output)
            val bytes = output.toByteArray()
            // Recycles the scaled bitmap and the original, and skips the original when
            // createScaledBitmap returned the same instance.
            scaledBitmap.recycleQuietly(bitmap)
            val limit = 32 * 1024
            if (bytes.size <= limit) bytes else bytes.copyOf(limit)
        }.getOrDefault(ByteArray(0))
    }

    /**
     * Writes the bitmap as a JPEG in a share folder under the app's external files directory, and
     * returns null if any step throws.
     */
    private fun saveShareImage(bitmap: Bitmap): File? {
        return runCatching {
            val shareDir = File(appContext.getExternalFilesDir(null), "share").also { it.mkdirs() }
            // The timestamped name keeps successive shares from overwriting each other.
            val target = File(shareDir, "team_ride_${System.currentTimeMillis()}.jpg")
            // Quality starts at 90 and drops by 10 while the output exceeds 900 KB, so at most
            // five encodings are tried, from 90 to 50. The quality-50 bytes are written even if
            // they are still larger.
            var quality = 90
            var bytes = ByteArray(0)
            do {
                val output = ByteArrayOutputStream()
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, output)
                bytes = output.toByteArray()
                quality -= 10
            } while (bytes.size > 900 * 1024 && quality >= 50)

            FileOutputStream(target).use { it.write(bytes) }
            target
        }.getOrNull()
    }

    // Newer WeChat clients get a content URI granted to them, older ones a plain file path.
    private fun getShareImagePath(api: IWXAPI, imageFile: File): String {
        return if (api.wxAppSupportAPI >= 0x27000D00) {
            val uri = FileProvider.getUriForFile(
                appContext,
                "${appContext.packageName}.fileprovider",
                imageFile
            )
            // Read access to the URI is granted to com.tencent.mm. getUriForFile only succeeds if
            // a FileProvider with the authority packageName plus ".fileprovider" is declared.
            appContext.grantUriPermission("com.tencent.mm", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            uri.toString()
        } else {
            imageFile.absolutePath
        }
    }

    /**
     * Only "timeline" or "moments", in any letter case, select the timeline scene; null and every
     * other value give the chat session scene.
     */
    private fun sceneFromString(value: String?): Int {
        return when (value?.lowercase()) {
            "timeline", "moments" -> SendMessageToWX.Req.WXSceneTimeline
            else -> SendMessageToWX.Req.WXSceneSession
        }
    }

    /**
     * Returns null for blank input, malformed JSON, or JSON whose top level is not an object, such
     * as an array. Every caller maps null to code 102.
     */
    private fun parseParams(params: String): JsonObject? {
        if (params.isBlank()) return null
        return runCatching {
            Json.parseToJsonElement(params) as? JsonObject
        }.getOrNull()
    }

    /**
     * Recycles the receiver, then each extra bitmap that is neither the receiver itself nor
     * already recycled, so passing the same bitmap twice never recycles it twice.
     */
    private fun Bitmap.recycleQuietly(vararg others: Bitmap) {
        if (!isRecycled) recycle()
        others.forEach { candidate ->
            if (candidate !== this && !candidate.isRecycled) {
                candidate.recycle()
            }
        }
    }

    /**
     * Scales to 150x150 and encodes at quality 75, 65, 55, 45, 35, then 25, stopping at the first
     * result of 32 KB or less. The quality-25 bytes are returned even if they are still over the
     * limit.
     */
    private fun compressThumbnail(bitmap: Bitmap): ByteArray {
        val thumb = Bitmap.createScaledBitmap(bitmap, 150, 150, true)
        return try {
            var quality = 75
            var bytes = ByteArray(0)
            do {
                val out = ByteArrayOutputStream()
                thumb.compress(Bitmap.CompressFormat.JPEG, quality, out)
                bytes = out.toByteArray()
                quality -= 10
            } while (bytes.size > 32 * 1024 && quality >= 20)
            bytes
        } finally {
            // The scaled copy is recycled only when it is a separate instance, so the caller's
            // bitmap stays usable.
            if (thumb !== bitmap && !thumb.isRecycled) thumb.recycle()
        }
    }

    /**
     * Numbers and booleans come back as their text form, while an absent key or a JSON null gives
     * null.
     */
    private fun JsonObject.getStringValue(key: String): String? {
        return this[key]?.let { it.jsonPrimitive.contentOrNull }
    }
}
