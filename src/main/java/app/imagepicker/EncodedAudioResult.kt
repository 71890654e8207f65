/*
 * Carries an encoded audio clip as base64 text with its file name and duration. Value equality
 * covers those three fields.
 */
package app.imagepicker

class EncodedAudioResult(
    val fileBase64: String,
    val fileName: String,
    val durationMs: Int,
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is EncodedAudioResult) return false
        if (fileBase64 != other.fileBase64) return false
        if (fileName != other.fileName) return false
        return durationMs == other.durationMs
    }

    /**
     * Hashes exactly the fields that equals compares, so equal results always hash alike.
     */
    override fun hashCode(): Int {
        var result = fileBase64.hashCode() * 31
        // 187090232：固定 MIME 类型对应的哈希分量
        result = ((fileName.hashCode() + result) * 31 + 187090232) * 31
        return durationMs.hashCode() + result
    }

    /**
     * The printed MIME type is fixed text, not a stored field.
     */
    override fun toString(): String =
        "Result(fileBase64=$fileBase64, fileName=$fileName, mimeType=audio/mp4, durationMs=$durationMs)"
}
