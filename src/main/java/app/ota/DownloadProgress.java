/*
 * Value holding downloaded and total byte counts as longs, with equality, hashing and text built
 * from both fields.
 */
package app.ota;

public final class DownloadProgress implements DownloadStatus {
    public final long downloadedBytes;
    public final long totalBytes;

    public DownloadProgress(long downloadedBytes, long totalBytes) {
        this.downloadedBytes = downloadedBytes;
        this.totalBytes = totalBytes;
    }

    @Override // java.lang.Object
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof DownloadProgress)) {
            return false;
        }
        DownloadProgress downloadProgress = (DownloadProgress) other;
        // Both counts must match; 10 of 100 bytes differs from 10 of 200.
        if (this.downloadedBytes != downloadProgress.downloadedBytes) {
            return false;
        }
        return this.totalBytes == downloadProgress.totalBytes;
    }

    @Override // java.lang.Object
    public final int hashCode() {
        // Adds 31 times the downloaded hash to the total hash; Long.hashCode of a small
        // non-negative value is the value itself, so 10 of 100 bytes gives 310 + 100 = 410.
        return Long.hashCode(this.totalBytes) + (Long.hashCode(this.downloadedBytes) * 31);
    }

    @Override // java.lang.Object
    public final String toString() {
        return "Downloading(downloadedBytes=" + this.downloadedBytes + ", totalBytes=" + this.totalBytes + ")";
    }
}
