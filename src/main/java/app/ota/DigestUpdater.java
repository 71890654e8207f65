/*
 * Adapts a three-argument callback to hash downloaded data and report progress. The constructor's
 * first, second and third arguments become the digest, the progress callback and the request.
 */
package app.ota;

import java.security.MessageDigest;

// Three-argument callback; kind 0 feeds a downloaded chunk into the digest and reports progress.
public final class DigestUpdater implements kotlin.jvm.functions.Function3<Object, Object, Object, Object> {
    public final int kind;
    public final Object digest;
    public final Object onProgress;
    public final Object request;

    public DigestUpdater(Object first, Object second, Object third, int kind) {
        this.kind = kind;
        this.digest = first;
        this.onProgress = second;
        this.request = third;
    }

    @Override
    public final Object invoke(Object first, Object second, Object third) {
        switch (this.kind) {
            // Only the first second bytes are hashed, so a buffer of 8192 bytes with 1000 filled
            // adds just those 1000; the progress callback then gets third and the request's file
            // size.
            case 0:
                ((MessageDigest) this.digest).update((byte[]) first, 0, (Integer) second);
                ((kotlin.jvm.functions.Function2<Object, Object, Object>) this.onProgress).invoke((Long) third, ((FirmwareDownloadRequest) this.request).getFileSize());
                return kotlin.Unit.INSTANCE;
            // Any kind other than 0 touches nothing and returns Unit.
            default:
                return kotlin.Unit.INSTANCE;
        }
    }
}
