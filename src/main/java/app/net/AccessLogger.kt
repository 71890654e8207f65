/*
 * Appends pipe-separated, timestamped lines to a log file and rotates the file by size, keeping
 * the live file plus up to two numbered backups. appendExchange masks credential values in the
 * query string and in the detail text before handing off to append. Every instance in the process
 * that uses the same absolute path locks on one interned string, so their appends and rotations
 * run one at a time.
 */
package app.net

import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import okhttp3.Request

class AccessLogger(
    private val logFile: File,
) {
    private val clock: () -> Any? = CurrentTimeMillisFunction
    /**
     * Interning makes every AccessLogger for the same path synchronize on the very same String
     * object.
     */
    private val lockKey = logFile.absolutePath.intern()

    @Throws(IOException::class)
    fun append(method: String, requestLine: String, status: String, detail: String) {
        synchronized(lockKey) {
            // A new formatter is built on each call, so no formatter instance is shared between
            // threads.
            val timestamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)
                .format(Date((clock() as Number).toLong()))
            val line = "$timestamp | $method | $requestLine | $status | $detail${System.lineSeparator()}"
            logFile.parentFile?.mkdirs()
            // Rotation happens when the existing size plus this line's UTF-8 bytes would pass 5
            // MiB (5,242,880), e.g. a 5,242,800-byte file plus a 100-byte line gives 5,242,900 and
            // rotates.
            if (logFile.exists() && logFile.length() + line.toByteArray(Charsets.UTF_8).size > MAX_LOG_BYTES) {
                // Shift log.1 -> log.2, then log -> log.1
                for (index in MAX_ROTATED_LOG_FILES downTo 1) {
                    // Counting down matters: index 2 first moves log.1 over log.2, dropping the
                    // old log.2, then index 1 moves log to log.1; counting up would overwrite
                    // log.1 before it was saved.
                    val current = if (index == 1) logFile else rotatedFile(index - 1)
                    if (current.exists()) {
                        Files.move(
                            current.toPath(),
                            rotatedFile(index).toPath(),
                            StandardCopyOption.REPLACE_EXISTING,
                        )
                    }
                }
            }
            // After a rotation this line starts a fresh file, because the old file was moved away.
            logFile.appendText(line)
        }
    }

    /**
     * Appends one HTTP exchange: the request line with its query masked, and [detail] with
     * password and token values masked.
     */
    @Throws(IOException::class)
    fun appendExchange(request: Request, status: String, detail: String) {
        append(request.method, requestLine(request), status, redactSensitive(detail))
    }

    private fun rotatedFile(index: Int): File =
        File("${logFile.path}.$index")

    private companion object {
        const val MAX_LOG_BYTES = 5L * 1024L * 1024L
        const val MAX_ROTATED_LOG_FILES = 2
        // Groups 1 and 2 keep the quoted key and the closing quote, so only a string value is
        // replaced, e.g. "token":"abc" becomes "token":"***"; the match ignores case.
        val AUTH_JSON_PATTERN = Regex("(?i)(\\\"(?:password|token|accessToken|refreshToken|authorization)\\\"\\s*:\\s*\\\")[^\\\"]*(\\\")")
        // The key must sit at the start or follow & or ?, and the value is masked up to the next &
        // or whitespace, e.g. a=1&token=xyz becomes a=1&token=***.
        val AUTH_QUERY_PATTERN = Regex("(?i)((?:^|[&?])(?:password|token|access_token|refresh_token)=)[^&\\s]*")

        fun redactSensitive(text: String): String =
            text
                .replace(AUTH_JSON_PATTERN, "\$1***\$2")
                .replace(AUTH_QUERY_PATTERN, "\$1***")

        fun requestLine(request: Request): String =
            buildString {
                append(request.method)
                append(' ')
                request.url.encodedPath.let(::append)
                // encodedQuery is null when the URL has no query, so no '?' is written.
                request.url.encodedQuery?.let {
                    append('?')
                    append(redactSensitive(it))
                }
            }
    }
}
