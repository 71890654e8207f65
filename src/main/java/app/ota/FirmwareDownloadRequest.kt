/*
 * Describes one firmware download by its declared byte size, source URL, expected SHA-256 text and
 * session id. Two requests are equal only when all four fields match, and the hash combines them
 * with multiplier 31 in the order URL, size, digest, session.
 */
package app.ota

class FirmwareDownloadRequest(
    val fileSize: Long,
    val downloadUrl: String,
    val fileSha256: String,
    val sessionId: String
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is FirmwareDownloadRequest) {
            return false
        }
        return if (downloadUrl != other.downloadUrl || fileSize != other.fileSize || fileSha256 != other.fileSha256) {
            false
        } else {
            sessionId == other.sessionId
        }
    }

    override fun hashCode(): Int =
        ((downloadUrl.hashCode() * 31 + fileSize.hashCode()) * 31 + fileSha256.hashCode()) * 31 + sessionId.hashCode()

    override fun toString(): String =
        "FirmwareDownloadRequest(downloadUrl=$downloadUrl, fileSize=$fileSize, fileSha256=$fileSha256, sessionId=$sessionId)"
}
