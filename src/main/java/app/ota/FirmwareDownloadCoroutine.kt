/*
 * Downloads a firmware package into the app cache and returns the file only after every check
 * passes: a positive declared size, a 64-character lowercase hex SHA-256, an http or https URL, a
 * 2xx response, an exact byte count and a matching digest. Bytes go to a .part file that is
 * renamed to the final name last. Any failure or cancellation deletes both files and rethrows.
 */
package app.ota

import app.ride.MapperLambda
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.CancellationException

class FirmwareDownloadCoroutine(
    private val request: FirmwareDownloadRequest,
    private val host: OtaContext,
    private val cancelCheck: () -> Any?,
    private val progress: (Long, Long) -> Unit
) {
    suspend operator fun invoke(): File {
        val expectedSize = request.fileSize
        val progressTotal = request.fileSize
        if (expectedSize <= 0L) {
            throw IllegalArgumentException("升级包大小无效")
        }
        if (!Regex("[a-f0-9]{64}").matches(request.fileSha256)) {
            throw IllegalArgumentException("升级包摘要无效")
        }
        if (URL(request.downloadUrl).protocol !in setOf("http", "https")) {
            throw IllegalArgumentException("升级包地址无效")
        }

        val directory = File(host.context.getCacheDir(), "ota").apply { mkdirs() }
        // The name is the session id's hash as unsigned hex; for example, a hash of -1 gives
        // ffffffff.bin.
        val finalFile = File(directory, "${request.sessionId.hashCode().toUInt().toString(16)}.bin")
        val tempFile = File(directory, "${finalFile.name}.part")
        // Removes any partial file left by an earlier attempt.
        tempFile.delete()

        var connection: HttpURLConnection? = null
        try {
            // Checked once before connecting; copyStream checks again before each chunk.
            if (cancelCheck.invoke() as Boolean) {
                throw CancellationException("升级包下载已取消")
            }
            progress.invoke(0L, progressTotal)
            connection = (URL(request.downloadUrl).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 30_000
                readTimeout = 30_000
            }
            val status = connection.responseCode
            // Reading responseCode performs the request, and any status outside 200 to 299 fails.
            if (status !in 200..299) {
                throw IllegalArgumentException("升级包下载失败")
            }

            val digest = MessageDigest.getInstance("SHA-256")
            // The digest is handed only to DigestUpdater, so the hash compared below is whatever
            // that updater feeds it chunk by chunk.
            connection.inputStream.use { source ->
                tempFile.outputStream().use { target ->
                    copyStream(
                        source,
                        target,
                        request.fileSize,
                        cancelCheck,
                        DigestUpdater(digest, progress, request, 0)
                    )
                }
            }
            // A body shorter or longer than fileSize fails here, before the digest is checked.
            if (tempFile.length() != progressTotal) {
                throw IllegalArgumentException("升级包大小校验失败")
            }
            @Suppress("UNCHECKED_CAST")
            val actualDigest = digest.digest().joinToString("", transform = MapperLambda(14) as (Byte) -> CharSequence)
            if (actualDigest != request.fileSha256) {
                throw IllegalArgumentException("升级包 SHA-256 校验失败")
            }
            connection.disconnect()
            // Cleared so the catch block does not disconnect a second time if the rename fails.
            connection = null
            check(tempFile.renameTo(finalFile)) { "升级包缓存失败" }
            return finalFile
        } catch (throwable: Throwable) {
            connection?.disconnect()
            tempFile.delete()
            finalFile.delete()
            throw throwable
        }
    }
}

/**
 * Copies [source] to [target] in 8 KiB chunks, checking [cancelCheck] before each chunk and
 * passing each chunk with its length and the bytes copied so far to [onChunk].
 */
private fun copyStream(
    source: InputStream,
    target: OutputStream,
    expectedSize: Long,
    cancelCheck: () -> Any?,
    onChunk: (ByteArray, Int, Long) -> Any?,
) {
    val buffer = ByteArray(8 * 1024)
    var copied = 0L
    while (true) {
        // Cancellation is seen only between reads, not during a read that is blocked.
        if (cancelCheck() as Boolean) throw CancellationException("升级包下载已取消")
        val read = source.read(buffer)
        if (read < 0) break
        copied += read
        target.write(buffer, 0, read)
        // onChunk receives the shared buffer, whose first read bytes stay valid only until the
        // next read overwrites them.
        onChunk(buffer, read, copied)
    }
}
