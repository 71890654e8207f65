/*
 * Appends human-readable log lines to one file. log writes every call as an exception line, with
 * an optional command name, details, error and frame hex. traceFrame and logFrame write only
 * clear-calibration (0x00B9) frames. All writes go through appendLine, which locks on the interned
 * path and rotates the file before it would pass 5 MB, keeping at most two archives.
 */
package app.ride3

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import scooter.link.FrameDecoder
import scooter.link.RideFrame

/**
 * 文件日志记录器，以人类可读的文本行写入文件：记录异常信息，以及清除校准标志位指令的设备回包和APP发送成功。
 * 文件超过5MB时轮转。
 */
class FileLogger(private val file: File) : Logger {
    private val clock: () -> Long = System::currentTimeMillis
    /**
     * Interned so that every logger for the same absolute path in this JVM synchronizes on the
     * same string object.
     */
    private val path = file.absolutePath.intern()  // 用于同步的锁路径

    override fun log(event: String, details: String?, command: Int?, frame: RideFrame?, error: Throwable?) {
        val now = clock()
        val line = buildString {
            // A new SimpleDateFormat is built on each call, so no formatter instance is shared
            // between threads.
            append(SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(Date(now)))
            append(" | 异常 | ")
            append(event)
            // An explicit command wins over the frame's commandId, and if both are null the whole
            // cmd section is skipped.
            val cmd = command ?: frame?.commandId
            cmd?.let {
                val word = it and 0xFFFF
                append(" | cmd=")
                append(String.format("0x%04X", word))
                append(" | ")
                append(
                    when (it) {
                        161 -> "心跳"
                        162 -> "体态校准完成"
                        163 -> "上传模式一"
                        164 -> "上传模式二"
                        165 -> "安装位置"
                        166 -> "Flash传输状态"
                        167 -> "Flash存储情况"
                        168 -> "请求重新校准"
                        169 -> "校准异常"
                        177 -> "设备密码"
                        178 -> "流程指令"
                        179 -> "安装确认"
                        180 -> "请求数据同步"
                        181 -> "停止Flash传输"
                        182 -> "查询待处理订单"
                        183 -> "清除设备Flash"
                        185 -> "清除校准标志位"
                        193 -> "Flash传输数据"
                        else -> "未知指令"
                    },
                )
            }
            if (!details.isNullOrBlank()) {
                append(" | ")
                append(details)
            }
            error?.let {
                append(" | error=")
                append(it::class.java.simpleName)
                it.message?.takeIf(String::isNotBlank)?.let { detail -> append(": ").append(detail) }
            }
            frame?.let {
                append(" | payloadSize=")
                append(it.payload.size)
                append(" | frameHex=")
                append(FrameDecoder.encode(it).joinToString(" ") { byte -> "%02X".format(byte) })
            }
        }
        appendLine(line)
    }

    override fun traceFrame(frame: RideFrame?) {
        // Null frames are ignored, and logClearCalibration also drops every frame whose commandId
        // is not 0x00B9.
        if (frame != null) logClearCalibration("设备回包", frame)
    }

    override fun logFrame(frame: RideFrame) {
        logClearCalibration("APP发送成功", frame)
    }

    fun logClearCalibration(eventType: String, frame: RideFrame) {
        if (frame.commandId != 0x00B9) return
        val now = clock()
        val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(Date(now))
        appendLine(
            buildString {
                append(time)
                append(" | ")
                append(eventType)
                append(" | cmd=0x00B9")
                append(" | 清除校准标志位")
                append(" | payloadSize=")
                append(frame.payload.size)
                append(" | frameHex=")
                append(FrameDecoder.encode(frame).joinToString(" ") { "%02X".format(it) })
            },
        )
    }

    fun appendLine(line: String) {
        synchronized(path) {
            val text = line + System.lineSeparator()  // 构建带换行符的文本
            file.parentFile?.mkdirs()  // 确保父目录存在

            // 超过5MB时轮转（最多保留3份：1个当前文件 + 2个历史归档）
            if (file.exists() && (file.length() + text.toByteArray().size) > 5L * 1024 * 1024) {
                // Descending order moves .1 to .2 before the live file becomes .1, so no archive
                // is overwritten mid-shift; the previous .2 is replaced.
                for (i in 2 downTo 1) {
                    val src = if (i == 1) file else rotatedFile(i - 1)
                    if (src.exists()) {
                        Files.move(src.toPath(), rotatedFile(i).toPath(), StandardCopyOption.REPLACE_EXISTING)
                    }
                }
            }
            file.appendText(text)
        }
    }

    fun rotatedFile(index: Int): File = File(file.path + ".$index")
}
