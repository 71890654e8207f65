package app.ride;

import lang.Unit;

import http.Connection;
import http.FrameReader;

import util.Util;

import functional.Thunk;

import java.io.IOException;

/**
 * Library part R8 had merged into app.ride.ActionInvoker as its kind 2: OkHttp's web socket reader
 * loop (read frames until the stream ends, then close the connection with the matching code). OkHttp
 * keeps its own and nothing in the app builds this kind, so this file stays out of the build
 * (held-out.txt).
 */
public final class ActionInvokerLibraryParts implements Thunk {
    public final Object first;
    public final Object second;
    public final int kind;

    /**
     * first holds the reader and second the connection, the reverse of the parameter order.
     */
    public ActionInvokerLibraryParts(final Connection connection, final FrameReader frameReader) {
        this.kind = 2;
        this.second = connection;
        this.first = frameReader;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            default:
                final Connection connection = (Connection)this.second;
                final FrameReader frameReader = (FrameReader)this.first;
                try {
                    // Reads until readFrame returns false, then closes with (1, 9). An IOException
                    // closes with (2, 2, ex) and is swallowed. Any other throwable closes with (3,
                    // 3) and is rethrown. The reader is closed quietly on every path.
                    frameReader.start(this);
                    while (frameReader.readFrame(false, this)) {}
                }
                catch (final IOException ex) {
                    connection.close(2, 2, ex);
                    Util.closeQuietly(frameReader);
                    return Unit.INSTANCE;
                }
                catch (final Throwable ex) {
                    connection.close(3, 3, null);
                    Util.closeQuietly(frameReader);
                    throw ex;
                }
                connection.close(1, 9, null);
                Util.closeQuietly(frameReader);
                return Unit.INSTANCE;
        }
    }
}
