package app.ride3

import app.ui.util.ComposeViewUtils.formatLogLine
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/**
 * Append-only log sink with size-based rotation.
 *
 * Each event is formatted into one line and appended to [logFile]. When an
 * append would push [logFile] past [MAX_SIZE_BYTES], [logFile].1 is moved to
 * [logFile].2 and [logFile] to [logFile].1 before writing.
 *
 * Writes are synchronized on the interned absolute path, so all instances
 * targeting the same file within one process share one monitor.
 */
class FileLogSink(private val logFile: File) : EventSink {
    private val clock: () -> Long = System::currentTimeMillis
    private val path = logFile.absolutePath.intern()

    override fun log(tag: String, action: ConnectionAction, status: LogStatus, message: String?) {
        // Interned path means separate instances for one file serialize here.
        synchronized(path) {
            val line = formatLogLine(
                clock(), tag, action, status, message
            ) + System.lineSeparator()

            logFile.parentFile?.mkdirs()

            if (logFile.exists()) {
                // For example, 5,242,800 bytes plus a 100-byte line gives 5,242,900, which is over
                // 5,242,880, so the file rotates first.
                val newSize = logFile.length() + line.toByteArray(Charsets.UTF_8).size
                if (newSize > MAX_SIZE_BYTES) rotate()
            }

            // After rotation logFile no longer exists; appendText creates it anew.
            logFile.appendText(line)
        }
    }

    fun rotate() {
        // Runs downward so .1 moves to .2 before logFile overwrites .1.
        for (i in BACKUPS downTo 1) {
            val src = if (i == 1) logFile else File("${logFile.path}.${i - 1}")
            if (!src.exists()) continue
            // REPLACE_EXISTING drops the oldest backup; at most BACKUPS files are kept.
            Files.move(
                src.toPath(),
                File("${logFile.path}.$i").toPath(),
                StandardCopyOption.REPLACE_EXISTING
            )
        }
    }

    private companion object {
        const val MAX_SIZE_BYTES = 5L * 1024 * 1024
        const val BACKUPS = 2
    }
}
