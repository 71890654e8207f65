/*
 * Saves a base64 image from JSON params into the device Pictures collection and returns its
 * content URI. Bad input returns 102 before anything is written. Once a row is inserted, any
 * failure deletes it and returns 500.
 */
package app.imagepicker

import android.content.ContentValues
import android.net.Uri
import android.provider.MediaStore
import android.util.Base64
import com.valvivio.novuto.core.bridge.BridgeResult
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

suspend fun SaveImageCoroutine(
    owner: MediaActionHandler,
    paramsJson: String
): BridgeResult {
    val params = runCatching { Json.parseToJsonElement(paramsJson).jsonObject }.getOrNull()
        ?: return BridgeResult(102, null, "invalid params")
    val base64 = params["imageBase64"]?.jsonPrimitive?.content.orEmpty()
    if (base64.isBlank()) {
        return BridgeResult(102, null, "missing imageBase64")
    }
    val bytes = runCatching {
        // Dropping everything up to the first comma strips a data-URL header such as
        // data:image/jpeg;base64,. Text without a comma is decoded whole.
        Base64.decode(base64.substringAfter(','), Base64.DEFAULT)
    }.getOrNull() ?: return BridgeResult(102, null, "invalid imageBase64")
    if (bytes.isEmpty()) {
        return BridgeResult(102, null, "invalid imageBase64")
    }
    // Declared outside the try so the catch block can remove a row inserted before the failure.
    var insertedUri: Uri? = null
    return try {
        val fileName = params["fileName"]?.jsonPrimitive?.content.orEmpty()
        // A blank or missing name becomes a timestamped .jpg name.
        val safeName = fileName.ifBlank { "novuto_${System.currentTimeMillis()}.jpg" }
        val contentValues = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, safeName)
            put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
            put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/Novuto")
            // IS_PENDING 1 hides the new item from other apps until its bytes are written; it is
            // set back to 0 afterwards.
            put(MediaStore.Images.Media.IS_PENDING, 1)
        }
        val contentResolver = owner.context.contentResolver
        val uri = contentResolver.insert(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            contentValues,
        ) ?: return BridgeResult(500, null, "create media uri failed")
        insertedUri = uri
        contentResolver.openOutputStream(uri)?.use { output ->
            output.write(bytes)
        } ?: throw IllegalStateException("open output stream failed")
        contentValues.clear()
        contentValues.put(MediaStore.Images.Media.IS_PENDING, 0)
        contentResolver.update(uri, contentValues, null, null)
        BridgeResult(
            0,
            buildJsonObject {
                put("uri", JsonPrimitive(uri.toString()))
            },
            "ok",
        )
    } catch (e: Exception) {
        insertedUri?.let { runCatching { owner.context.contentResolver.delete(it, null, null) } }
        BridgeResult(500, null, e.message ?: "save image failed")
    }
}
