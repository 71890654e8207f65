/*
 * Routes bridge actions from a web layer to native camera capture, album picking, voice recording
 * and image saving. The photo and album actions store a fresh CompletableDeferred in
 * ImagePickerResultHolder, start an activity, and suspend until that deferred is completed. The
 * returned Uris are then encoded into a JSON image list. Voice actions share the single recorder
 * field, run on the main dispatcher and lock on it, and stop and cancel read and reset its state
 * here. Results use code 0 for success, 499 for a cancelled photo, 500 for an empty recording and
 * 101 for an unknown action.
 */
package app.imagepicker

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Base64
import android.util.Log
import app.webbridge.BridgeHandler
import com.valvivio.novuto.core.bridge.BridgeResult
import com.valvivio.novuto.media.AlbumPickActivity
import com.valvivio.novuto.media.CameraCaptureActivity
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import picker.ImagePickerResultHolder

class MediaActionHandler(appContext: Context) : BridgeHandler {
    val context: Context = appContext

    // 语音录制器
    val recorder = NativeVoiceRecorder(appContext)

    /**
     * Every branch yields exactly one BridgeResult; the picker branches stay suspended until their
     * deferred completes, so the caller is not answered before then.
     */
    override suspend fun handle(action: String, params: String): BridgeResult {
        return when (action) {

            "takePhoto" -> {
                // Any earlier pending camera request is cancelled before the new deferred is
                // stored, so only the newest request stays in the holder; a caller still awaiting
                // the old one gets a CancellationException.
                val previous = ImagePickerResultHolder.pendingCameraResult
                previous?.cancel()
                val pending = CompletableDeferred<Uri?>()
                ImagePickerResultHolder.pendingCameraResult = pending
                // FLAG_ACTIVITY_NEW_TASK is required because context may be a non-Activity
                // context, from which starting an activity without this flag throws.
                context.startActivity(
                    Intent(context, CameraCaptureActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
                // A null Uri and a null encoding both end in the 499 result; one image is still
                // wrapped in a list so the JSON has the same shape as pickImages.
                val image = pending.await()?.let { ImagePicker.encodeCameraFile(it) }
                if (image != null) BridgeResult(0, ImagePicker.buildImagesJson(listOf(image)), "ok")
                else BridgeResult(499, null, "cancelled")
            }

            "pickImages" -> {
                // Malformed or non-object params become null, so both options fall back to their
                // defaults instead of failing the call.
                val data = runCatching {
                    Json.parseToJsonElement(params).jsonObject
                }.getOrNull()

                // A missing or non-integer maxCount becomes 9, and the value is clamped to 1..9
                // when passed on, so 0 is sent as 1 and 20 as 9.
                val maxCount = data?.get("maxCount")
                    ?.jsonPrimitive
                    ?.intOrNull
                    ?: 9

                // A missing or blank confirmText uses the fixed default label.
                val confirmText = data?.get("confirmText")
                    ?.jsonPrimitive
                    ?.content
                    ?.takeUnless { it.isBlank() }
                    ?: "发送"

                // As with takePhoto, an older pending album request is cancelled so the holder
                // only ever keeps the latest deferred.
                val previous = ImagePickerResultHolder.pendingResult
                previous?.cancel()

                val pending = CompletableDeferred<List<Uri>>()
                ImagePickerResultHolder.pendingResult = pending

                context.startActivity(
                    Intent(context, AlbumPickActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .putExtra("maxCount", maxCount.coerceIn(1, 9))
                        .putExtra("confirmText", confirmText)
                )

                // An empty Uri list is not treated as cancellation; the result is still code 0
                // with whatever buildImagesJson builds from it.
                val images = ImagePicker.encodeImages(context, pending.await())

                BridgeResult(
                    0,
                    ImagePicker.buildImagesJson(images),
                    "ok"
                )
            }

            "startVoiceRecord" -> withContext(Dispatchers.Main) {
                StartRecordingCoroutine(this@MediaActionHandler)
            }

            "stopVoiceRecord" -> {
                val result = withContext(Dispatchers.Main) {
                    // Stop and cancel both lock on recorder, so they cannot interleave while its
                    // fields are read and reset.
                    synchronized(recorder) {
                        recorder.let {
                            val outFile = it.outputFile
                            val startTime = it.startTimeMs
                            val mr = it.recorder
                            // With no MediaRecorder or no output file there is nothing to stop, so
                            // state is reset and the branch yields null, which becomes the 500
                            // result.
                            if (mr == null || outFile == null) {
                                it.reset()
                                null
                            } else {
                                try {
                                    mr.stop()
                                    // Duration is wall-clock time since startTimeMs, floored at 0
                                    // and capped at 120000 ms below; a start 130000 ms ago reports
                                    // 120000.
                                    val durationMs = (System.currentTimeMillis() - startTime).toInt().coerceAtLeast(0)
                                    val bytes = outFile.readBytes()
                                    // An empty file counts as no recording and also leads to the
                                    // 500 result.
                                    if (bytes.isEmpty()) null
                                    else EncodedAudioResult(
                                        fileBase64 = Base64.encodeToString(bytes, Base64.NO_WRAP),
                                        fileName = outFile.name,
                                        durationMs = durationMs.coerceAtMost(120_000)
                                    )
                                } catch (e: Exception) {
                                    Log.e("NativeVoiceRecorder", "stop failed", e)
                                    null
                                } finally {
                                    // The finally block resets the recorder and deletes the file
                                    // whether stop succeeded or threw; on success the bytes are
                                    // already held as Base64.
                                    it.reset()
                                    outFile.delete()
                                }
                            }
                        }
                    }
                }
                result?.let { ar ->
                    BridgeResult(0, buildJsonObject {
                        put("fileBase64", JsonPrimitive(ar.fileBase64))
                        put("fileName", JsonPrimitive(ar.fileName))
                        // The MIME type is fixed and does not depend on the file name.
                        put("mimeType", JsonPrimitive("audio/mp4"))
                        put("durationMs", JsonPrimitive(ar.durationMs))
                    }, "ok")
                } ?: BridgeResult(500, null, "voice record empty")
            }

            "cancelVoiceRecord" -> withContext(Dispatchers.Main) {
                synchronized(recorder) {
                    // The file reference is taken before reset() so the delete below does not
                    // depend on what reset leaves in outputFile.
                    val outFile = recorder.outputFile
                    try { recorder.recorder?.stop() } catch (ignored: Exception) {}
                    recorder.reset()
                    outFile?.delete()
                }
                // Cancel reports success even when nothing was recording.
                BridgeResult(0, buildJsonObject {
                    put("canceled", JsonPrimitive(true))
                }, "ok")
            }

            "saveImage" -> withContext(Dispatchers.IO) {
                // Saving runs on the IO dispatcher and receives the raw params string unparsed.
                SaveImageCoroutine(this@MediaActionHandler, params)
            }

            else -> BridgeResult(101, null, "action not found")
        }
    }

}
