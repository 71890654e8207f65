/*
 * Downloads a posture video pack zip, unpacks its mp4 clips into a per-pack folder under
 * ride_posture_videos and checks the required clips are there. installPack drives the flow: it
 * downloads only when no non-empty cached zip exists, unzips into a `.extracting` folder, moves
 * that into place, adds the FF.mp4 fallback and verifies it with isPackComplete. downloadFile
 * streams into a `.part` file and resumes with an HTTP Range request from that file's length. A
 * failed install keeps the cached zip, so the next call skips the download.
 */
package app.download

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * 分包下载 + 校验（HTTP Range 断点续传 `.part`）。
 */
internal class PostureVideoPackDownloader(
    private val baseDir: File,
    private val cacheDir: File,
    private val networkChecker: () -> Boolean,
) {

    /**
     * A read timeout of 0 means reads never time out, so a large pack on a slow link is not cut
     * off mid-stream; connect and write still time out after 20 s.
     */
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .writeTimeout(20, TimeUnit.SECONDS)
        .followRedirects(true)
        .followSslRedirects(true)
        .build()

    internal suspend fun installPack(
        pack: PostureVideoPack,
        url: String,
        onProgress: (Int?) -> Unit,
    ) {
        // An already installed pack needs neither the network nor any file work.
        if (isPackComplete(pack)) return
        if (!networkChecker()) throw IOException("网络未连接")

        val zipFile = File(cacheDir, "${pack.folderName}.zip")
        val extractingDir = File(baseDir, "ride_posture_videos/${pack.folderName}.extracting")

        try {
            // `.part` 续传（见 downloadFile）：指向同一 zipFile 路径
            if (!zipFile.isFile || zipFile.length() == 0L) {
                downloadFile(url, zipFile, onProgress)
            }

            // Progress from downloadFile stops at 99, so 100 is reported only here, once the zip
            // is on disk, including when the cached zip was reused.
            onProgress(100)
            // Clears anything a crashed earlier extraction left, so only this zip's files are
            // checked.
            extractingDir.deleteRecursively()
            extractingDir.mkdirs()
            val mp4n = ZipExtractor.unzipVideos(zipFile, extractingDir)
            // A zip without mp4 clips is deleted so the next attempt downloads it again rather
            // than reusing it.
            if (mp4n == 0) {
                zipFile.delete()
                error("压缩包中没有可用的 mp4")
            }

            val targetDir = File(baseDir, "ride_posture_videos/${pack.folderName}")
            targetDir.deleteRecursively()
            targetDir.parentFile?.mkdirs()
            // If the rename fails, the folder is copied and the extracting copy removed, which
            // leaves the same result.
            if (!extractingDir.renameTo(targetDir)) {
                targetDir.deleteRecursively()
                extractingDir.copyRecursively(targetDir)
                extractingDir.deleteRecursively()
            }

            // Creates FF.mp4 from a delivered clip before the check.
            ensureFallbackClip(pack, targetDir)
            if (!isPackComplete(pack)) {
                val list = targetDir.listFiles()?.joinToString { it.name }.orEmpty()
                zipFile.delete()
                targetDir.deleteRecursively()
                error("解压后缺少姿势视频文件: $list")
            }

            zipFile.delete()
        } catch (e: Exception) {
            extractingDir.deleteRecursively()
            // 失败保留 zipFile 供下次使用；勿在此删缓存 zip
            throw e
        }
    }

    internal fun isPackComplete(pack: PostureVideoPack): Boolean {
        val dir = File(baseDir, "ride_posture_videos/${pack.folderName}")
        if (!dir.isDirectory) return false
        // This check can write files: it may copy a fallback FF.mp4 into the pack folder.
        ensureFallbackClip(pack, dir)
        val files = (dir.listFiles() ?: return false)
            .filter { it.isFile && it.length() > 0L }
            .map { it.name.lowercase(Locale.ROOT) }
            .toSet()
        val required = when (pack) {
            PostureVideoPack.MOUNTAIN -> buildSet {
                for (webPose in 0..0x6) add("$webPose.mp4")
                add("stop.mp4")
                add("FF.mp4")
            }
            PostureVideoPack.ROAD -> buildSet {
                for (dancePose in 0x10..0x19) add("${dancePose.toString(16)}.mp4")
                add("stop.mp4")
                add("FF.mp4")
            }
        }
        // 只校验数字编号片段和 stop.mp4
        return required
            .filter { name -> name == "stop.mp4" || name.first().isDigit() }
            .toSet()
            .all { name -> name.lowercase(Locale.ROOT) in files }
    }

    // 断点续传：已有 `.part` 时以 HTTP Range 续写，成功后 renameTo 覆盖最终文件。
    private suspend fun downloadFile(
        url: String,
        file: File,
        onProgress: (Int?) -> Unit,
    ) {
        file.parentFile?.mkdirs()
        // 先下载到临时 `.part`，成功后再覆盖目标文件
        val part = File(file.parent, "${file.name}.part")
        // The resume offset is the byte count already in `.part`, or 0 when there is none.
        var rangeStart = part.takeIf { it.isFile }?.length() ?: 0L
        val request = Request.Builder()
            .url(url)
            .apply { if (rangeStart > 0L) header("Range", "bytes=$rangeStart-") }
            .build()
        httpClient.newCall(request).execute().use { response ->
            val body = response.body ?: throw IOException("下载失败：空响应")
            // A download resumes only when a Range was sent and the server answered 206.
            val resume = response.code == HttpURLConnection.HTTP_PARTIAL && rangeStart > 0L
            if (!resume && !response.isSuccessful) {
                // 416: the stored offset is past the end, so .part cannot be resumed
                if (response.code == 416 && rangeStart > 0L) part.delete()
                throw IOException("下载失败 HTTP ${response.code}")
            }
            // The server ignored the Range (for example it sent 200), so the old bytes are dropped
            // and the file is rewritten from byte 0 with append off.
            if (!resume && rangeStart > 0L) {
                part.delete()
                rangeStart = 0L
            }
            val deltaLen = body.contentLength().takeIf { it > 0L }
            val total = when {
                // With 1000 bytes stored and a body of 4000 bytes, total is 5000.
                resume && deltaLen != null -> rangeStart + deltaLen
                // Reads the total size from Content-Range, for example "bytes 1000-4999/5000"
                // gives 5000. A "*" or unreadable value gives -1, which means the size is unknown.
                resume -> response.header("Content-Range")
                    ?.takeIf { it.isNotBlank() }
                    ?.substringAfterLast('/')
                    ?.trim()
                    ?.takeIf { it.isNotEmpty() && it != "*" }
                    ?.toLongOrNull()
                    ?.takeIf { it > 0L }
                    ?: -1L
                deltaLen != null -> deltaLen
                else -> -1L
            }
            var downloaded = rangeStart
            body.source().inputStream().use { source ->
                FileOutputStream(part, resume).use { out ->
                    val buffer = ByteArray(256 * 1024)
                    while (true) {
                        // Cancelling the coroutine stops the loop here between reads and keeps
                        // what `.part` already holds.
                        coroutineContext.ensureActive()
                        val n = source.read(buffer)
                        if (n < 0) break
                        out.write(buffer, 0, n)
                        downloaded += n
                        // At 4990 of 5000 bytes this reports 99. With an unknown total it reports
                        // null.
                        if (total > 0L) onProgress(
                            ((downloaded * 100L) / total).toInt().coerceIn(0, 99),
                        )
                        else onProgress(null)
                    }
                }
            }
        }
        // commit
        file.delete()
        // Replaces the zip with the finished `.part`, copying the file when the rename fails.
        if (!part.renameTo(file)) {
            part.copyTo(file, overwrite = true)
            part.delete()
        }
    }

    private companion object {
        /**
         * These names are matched ignoring case.
         */
        val ffVideoNames = setOf("山地-FF.mp4", "公路赛-FF.mp4")

        // 缺少 FF.mp4 时，用下发的 *-FF.mp4 或 stop.mp4 复制一份
        fun ensureFallbackClip(pack: PostureVideoPack, dir: File) {
            val fallbackName = when (pack) {
                PostureVideoPack.MOUNTAIN, PostureVideoPack.ROAD -> "FF.mp4"
            }
            val fallback = File(dir, fallbackName)
            // An existing non-empty FF.mp4 is kept as it is.
            if (fallback.isFile && fallback.length() > 0L) return
            val files = dir.listFiles() ?: return
            // A delivered *-FF.mp4 is used first, then stop.mp4.
            val delivered = files.firstOrNull { file ->
                file.isFile && file.length() > 0L &&
                    ffVideoNames.any { it.equals(file.name, ignoreCase = true) }
            } ?: files.firstOrNull { file ->
                file.isFile && file.length() > 0L && file.name.equals("stop.mp4", ignoreCase = true)
            } ?: return   // no delivered clip to fall back from
            delivered.copyTo(fallback, overwrite = true)
        }
    }
}
