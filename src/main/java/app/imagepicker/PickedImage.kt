/*
 * Carries one picked image as base64 text plus a file name; two instances are equal when both
 * match.
 */
package app.imagepicker

class PickedImage(
    val fileBase64: String,
    val fileName: String
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PickedImage) return false
        if (fileBase64 != other.fileBase64) return false
        return fileName == other.fileName
    }

    // -1487394660：固定 MIME 类型对应的哈希分量
    override fun hashCode(): Int = (fileName.hashCode() + fileBase64.hashCode() * 31) * 31 - 1487394660

    /**
     * Labels itself AlbumPickedImage and prints a fixed image/jpeg type that is not stored.
     */
    override fun toString(): String =
        "AlbumPickedImage(fileBase64=$fileBase64, fileName=$fileName, mimeType=image/jpeg)"
}
