/*
 * Holds the suspension state of PostureVideoPackDownloader.installPack: the files, result, flow
 * and pack fields are kept between suspensions, and resuming re-enters installPack with this
 * object.
 */
package app.download;

import java.io.File;

import X3.ContinuationBase;

public final class RideStateContinuation extends ContinuationBase {
    public final PostureVideoPackDownloader owner;
    public File cacheFile;
    public File tempFile;
    public Object result;
    public int stateBits;
    public functional.ActionCallback flow;
    public PostureVideoPack mode;

    public RideStateContinuation(PostureVideoPackDownloader postureVideoPackDownloader, V3.Continuation continuation) {
        super(continuation);
        this.owner = postureVideoPackDownloader;
    }

    @Override // X3.ContinuationBase
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // The sign bit of stateBits is set on each resume before re-entry, and installPack gets
        // null for its first three arguments.
        this.stateBits |= Integer.MIN_VALUE;
        return this.owner.installPack(null, null, null, this);
    }
}
