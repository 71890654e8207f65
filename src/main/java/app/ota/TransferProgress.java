/*
 * Value holding sent and total byte counts as ints, with equality, hashing and text built from
 * both fields.
 */
package app.ota;

public final class TransferProgress implements DownloadStatus {
    public final int sentBytes;
    public final int totalBytes;

    public TransferProgress(int sentBytes, int totalBytes) {
        this.sentBytes = sentBytes;
        this.totalBytes = totalBytes;
    }

    @Override // java.lang.Object
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof TransferProgress)) {
            return false;
        }
        TransferProgress transferProgress = (TransferProgress) other;
        // Both counts must match; 5 of 20 bytes differs from 5 of 40.
        if (this.sentBytes != transferProgress.sentBytes) {
            return false;
        }
        return this.totalBytes == transferProgress.totalBytes;
    }

    @Override // java.lang.Object
    public final int hashCode() {
        // Adds 31 times the sent count to the total, since Integer.hashCode returns the value
        // itself: 5 of 20 gives 155 + 20 = 175, and large values wrap around.
        return Integer.hashCode(this.totalBytes) + (Integer.hashCode(this.sentBytes) * 31);
    }

    @Override // java.lang.Object
    public final String toString() {
        return "Transferring(sentBytes=" + this.sentBytes + ", totalBytes=" + this.totalBytes + ")";
    }
}
