/*
 * Bridge handler for the single action exportFile. It checks the JSON params on the calling
 * coroutine and decodes the Base64 payload. It then writes the bytes on Dispatchers.IO. From
 * Android 10 it inserts a MediaStore Downloads entry under Download/Novuto; on older versions it
 * writes a file into the app's external Downloads/Novuto directory. Results use 0 for success with
 * {uri}, 101 for another action, 102 for bad params and 500 for write failures.
 */
package app.platform

import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import app.webbridge.BridgeHandler
import com.valvivio.novuto.core.bridge.BridgeResult
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Saves a file from the page into the device's Downloads/Novuto folder.
 *
 * action: exportFile {fileBase64, fileName, mimeType?} → {uri}
 */
class PlatformFileExporter(
    private val context: Context,
) : BridgeHandler {
    override suspend fun handle(name: String, json: String): BridgeResult {
        if (name != "exportFile") return BridgeResult(101, null, "action not found")
        // Malformed text throws inside runCatching, and valid JSON that is not an object (such as
        // "[1]") fails the as? cast; both end as 102 "invalid params".
        val params = runCatching { Json.parseToJsonElement(json) as? JsonObject }.getOrNull()
            ?: return BridgeResult(102, null, "invalid params")
        // A missing key or a JSON null gives an empty string through contentOrNull and orEmpty, so
        // the blank check below rejects both cases as missing.
        val base64 = params["fileBase64"]?.jsonPrimitive?.contentOrNull.orEmpty()
        val fileName = params["fileName"]?.jsonPrimitive?.contentOrNull.orEmpty()
        if (base64.isBlank() || fileName.isBlank()) return BridgeResult(102, null, "missing fileBase64/fileName")
        // A missing, null or blank mimeType falls back to application/octet-stream.
        val mimeType = params["mimeType"]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotBlank() }
            ?: "application/octet-stream"
        // A data-URL prefix such as "data:text/csv;base64," is dropped.
        val bytes = runCatching { Base64.decode(base64.substringAfter(','), Base64.DEFAULT) }.getOrNull()
            ?: return BridgeResult(102, null, "invalid fileBase64")
        return withContext(Dispatchers.IO) {
            try {
                // VERSION_CODES.Q is API 29 (Android 10), where the MediaStore Downloads
                // collection and RELATIVE_PATH are available.
                val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    val values = ContentValues().apply {
                        put(MediaStore.Downloads.DISPLAY_NAME, fileName)
                        put(MediaStore.Downloads.MIME_TYPE, mimeType)
                        put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/Novuto")
                    }
                    val resolver = context.contentResolver
                    // A null from insert means no entry was created; it returns 500 without
                    // writing anything.
                    val target = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
                        ?: return@withContext BridgeResult(500, null, "create file failed")
                    // use closes the stream after the write; a null stream returns 500 "open
                    // output stream failed".
                    resolver.openOutputStream(target)?.use { it.write(bytes) }
                        ?: return@withContext BridgeResult(500, null, "open output stream failed")
                    target.toString()
                } else {
                    // Before Android 10 the app's own external Downloads folder needs no permission.
                    val dir = File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "Novuto").also { it.mkdirs() }
                    // Taking only the name part of fileName keeps the write inside dir:
                    // "a/b/report.csv" becomes "report.csv". writeBytes replaces any existing file
                    // with that name.
                    val file = File(dir, File(fileName).name)
                    file.writeBytes(bytes)
                    file.toURI().toString()
                }
                BridgeResult(0, buildJsonObject { put("uri", JsonPrimitive(uri)) }, "ok")
            } catch (e: Exception) {
                // Any exception while writing, such as an IOException, becomes 500 with its
                // message, or "export failed" when the message is null.
                BridgeResult(500, null, e.message ?: "export failed")
            }
        }
    }
}
