/*
 * Holds the mutable recording state shared with the start coroutine: the active MediaRecorder, its
 * output file and its start time.
 */
package app.imagepicker

import android.content.Context
import android.media.MediaRecorder
import java.io.File

/** 原生语音录制器 */
class NativeVoiceRecorder(appContext: Context) {
    val context: Context = appContext
    var recorder: MediaRecorder? = null
    var outputFile: File? = null
    var startTimeMs: Long = 0L

    /**
     * An exception from reset or release is swallowed, so the three fields are still cleared.
     */
    fun reset() {
        try {
            recorder?.reset()
            recorder?.release()
        } catch (e: Exception) {
            // 释放失败时忽略
        }
        recorder = null
        outputFile = null
        startTimeMs = 0L
    }

    companion object
}
