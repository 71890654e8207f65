package app.ride2

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 骑行流程日志（ride-flow.log）：每行一个时间戳加消息，超过 5 MB 时轮转，最多保留两个旧文件。
 */
class RotatingFileLogger(private val file: File) {
    /** Every writer of the same file in this process shares the interned path as its lock. */
    private val lock = file.absolutePath.intern()

    fun log(message: String) {
        synchronized(lock) {
            val timestamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(Date())
            val line = "$timestamp | $message" + System.lineSeparator()
            file.parentFile?.mkdirs()
            if (file.exists() && file.length() + line.toByteArray(Charsets.UTF_8).size > MAX_BYTES) {
                // .1 moves to .2, then the live file becomes .1; appendText starts a fresh file.
                for (index in 2 downTo 1) {
                    val source = if (index == 1) file else File("${file.path}.${index - 1}")
                    if (source.exists()) {
                        Files.move(source.toPath(), File("${file.path}.$index").toPath(), StandardCopyOption.REPLACE_EXISTING)
                    }
                }
            }
            file.appendText(line)
        }
    }

    private companion object {
        const val MAX_BYTES = 5L * 1024 * 1024
    }
}
