/*
 * Extracts only the .mp4 entries of a zip archive into one flat directory and reports how many
 * usable videos that directory holds. Extraction runs once per charset, UTF-8 first and then GBK
 * if available, and each pass skips files that an earlier pass already wrote.
 */
package app.download

import java.io.File
import java.nio.charset.Charset
import java.nio.charset.StandardCharsets
import java.util.zip.ZipFile

internal object ZipExtractor {

    private val charsets: List<Charset> = buildList {
        add(StandardCharsets.UTF_8)
        // Looked up inside runCatching because the runtime may not support it, in which case the
        // list holds UTF-8 only.
        runCatching { Charset.forName("GBK") }
            .getOrNull()
            ?.let(::add)
    }

    fun unzipVideos(zipFile: File, destDir: File): Int {
        destDir.mkdirs()

        // Every charset is tried; files already extracted are skipped on later passes
        charsets.forEach { charset ->
            runCatching { extractEntry(zipFile, destDir, charset) }
        }

        // Errors from each pass are swallowed. The count covers every non-empty .mp4 in destDir,
        // including files that were there before the call, and is 0 if the directory cannot be
        // listed.
        return destDir
            .listFiles()
            ?.count { file ->
                file.isFile &&
                    file.length() > 0L &&
                    file.name.endsWith(".mp4", ignoreCase = true)
            } ?: 0
    }

    private fun extractEntry(
        zipFile: File,
        destDir: File,
        charset: Charset,
    ) {
        ZipFile(zipFile, charset).use { zip ->
            val entries = zip.entries()

            while (entries.hasMoreElements()) {
                val entry = entries.nextElement()
                if (entry.isDirectory) continue

                val safeName = sanitizeEntryName(entry.name) ?: continue
                val targetFile = File(destDir, safeName)

                // Zero-length files are rewritten, and entries with the same name from different
                // folders keep the first non-empty copy.
                if (targetFile.isFile && targetFile.length() > 0L) continue

                zip.getInputStream(entry).use { input ->
                    targetFile.outputStream().use { output ->
                        input.copyTo(output)
                    }
                }
            }
        }
    }

    private fun sanitizeEntryName(entryName: String): String? {
        // Backslashes become slashes, so only the last path segment remains; for example,
        // "clips\a\b.mp4" becomes "b.mp4".
        val safeName = File(entryName.replace('\\', '/')).name.trim()

        if (safeName.isBlank() || safeName == "." || safeName == "..") return null
        if (!safeName.endsWith(".mp4", ignoreCase = true)) return null
        if (safeName.contains("..")) return null

        return safeName
    }
}
