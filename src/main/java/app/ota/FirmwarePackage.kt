/*
 * Wraps a firmware image stored in a file and reports its byte size and SHA-256 checksum, both
 * recomputed on each access.
 */
package app.ota

import java.io.File
import java.security.MessageDigest

data class FirmwarePackage private constructor(val version: String, val bytes: ByteArray?, val file: File?, val notes: String?) {
    constructor(file: File?, version: String) : this(version, null, file, null)

    /**
     * Construction fails unless file names an existing regular file, so the requireNotNull(file)
     * calls below always succeed.
     */
    init {
        if (file == null || !file.isFile) throw IllegalArgumentException("OTA firmware is empty")
    }
    fun size(): Int = bytes?.size ?: requireNotNull(file).length().toInt()
    val size: Int get() = size()
    val checksum: ByteArray get() = digest2()
    fun digest2(): ByteArray {
        val bytes = bytes
        if (bytes != null) return MessageDigest.getInstance("SHA-256").digest(bytes)
        return requireNotNull(file).inputStream().use { input ->
            MessageDigest.getInstance("SHA-256").also { digest ->
                val buf = ByteArray(16 * 1024)
                // Hashes 16 KiB at a time until read returns -1, so large images are never loaded
                // whole.
                while (true) {
                    val read = input.read(buf)
                    if (read < 0) break
                    digest.update(buf, 0, read)
                }
            }.digest()
        }
    }
}
