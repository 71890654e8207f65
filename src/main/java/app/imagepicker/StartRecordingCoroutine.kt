/*
 * Starts microphone recording into a cache file, using the recorder object as both shared state
 * and lock. A denied permission and any setup failure both map to a 403 result.
 */
package app.imagepicker

import android.Manifest
import android.content.pm.PackageManager
import android.media.MediaRecorder
import android.os.Build
import android.util.Log
import androidx.core.content.ContextCompat
import com.valvivio.novuto.core.bridge.BridgeResult
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import java.io.File

/**
 * 启动语音录音协程。
 *
 * 若已在录音则直接视为成功；否则：
 * 1. 检查 [Manifest.permission.RECORD_AUDIO] 权限
 * 2. 创建输出文件
 * 3. 配置并启动 [MediaRecorder]
 * 4. 记录开始时间
 *
 * @param owner 持有录音器和上下文的编排器。
 * @return 包含 started=true 的 [BridgeResult]，或错误信息。
 */
suspend fun StartRecordingCoroutine(
    owner: MediaActionHandler
): BridgeResult {
    // Locking on the shared recorder stops two concurrent starts from each creating a
    // MediaRecorder.
    val started = synchronized(owner.recorder) {
        // An active recorder counts as success, so a second start call reports started without
        // touching it.
        if (owner.recorder.recorder != null) return@synchronized true

        if (ContextCompat.checkSelfPermission(
                owner.recorder.context, Manifest.permission.RECORD_AUDIO
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            Log.w("NativeVoiceRecorder", "start denied: RECORD_AUDIO not granted")
            return@synchronized false
        }

        val outputDir = owner.recorder.context.cacheDir
        val timestamp = System.currentTimeMillis()
        val mediaFile = File(outputDir, "im_voice_$timestamp.m4a")

        var newRecorder: MediaRecorder? = null
        return@synchronized try {
            // The Context constructor is used on API 31 and later; older releases only have the
            // no-argument one.
            newRecorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                MediaRecorder(owner.recorder.context)
            } else {
                MediaRecorder()
            }
            // MediaRecorder needs the source before the format and the format before the encoder,
            // all before prepare and start.
            newRecorder.setAudioSource(MediaRecorder.AudioSource.MIC)
            newRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            newRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            newRecorder.setAudioEncodingBitRate(128000)
            newRecorder.setAudioSamplingRate(44100)
            newRecorder.setOutputFile(mediaFile.absolutePath)
            newRecorder.prepare()
            newRecorder.start()

            // State is published only after start succeeds, so a failed setup never leaves a
            // half-built recorder in shared state.
            owner.recorder.recorder = newRecorder
            owner.recorder.outputFile = mediaFile
            owner.recorder.startTimeMs = System.currentTimeMillis()

            true
        } catch (e: Exception) {
            Log.e("NativeVoiceRecorder", "start failed", e)
            // Releases the local recorder, clears shared state and removes the partial file so the
            // next start begins fresh.
            newRecorder?.release()
            owner.recorder.reset()
            mediaFile.delete()
            false
        }
    }

    return if (started) {
        BridgeResult(
            0,
            buildJsonObject { put("started", JsonPrimitive(true)) },
            "ok",
        )
    } else {
        BridgeResult(403, null, "microphone unavailable")
    }
}
