package app.ota;

import java.security.MessageDigest;

// Three-argument callback; kind 0 feeds a downloaded chunk into the digest and reports progress.
public final class DigestUpdater implements f4.f_2 {
    /**
     * The field names fit kind 0; other kinds store other types in them.
     */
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
    public final Object c(Object first, Object second, Object third) {
        switch (this.kind) {
            case 0:
                ((MessageDigest) this.digest).update((byte[]) first, 0, (Integer) second);
                ((f4.e_2) this.onProgress).invoke((Long) third, ((FirmwareDownloadRequest) this.request).fileSize);
                return kotlin.Unit.INSTANCE;
            default:
                G4.x_2 marker = s4.i.l;
                Object value = this.digest;
                // The call is skipped when the stored value is the s4.i.l marker.
                if (value != marker) {
                    v4.b_2.a(((s4.g_2) this.onProgress).b, value, ((y4.g_2) this.request).getContext());
                }
                return kotlin.Unit.INSTANCE;
        }
    }
}
