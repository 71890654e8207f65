package app.ride;

import lang.Unit;

import http.Connection;
import http.FrameReader;

import util.Util;

import app.map.PoiItem;
import app.tasks.HashCodes;

import com.valvivio.novuto.core.data.RideEntity;

import functional.ActionCallback;
import functional.Thunk;

import java.io.IOException;

import routing.ScanResultHandler;

/**
 * A deferred action chosen by kind. 0 opens a ride's detail route, 1 hands a POI item to a
 * callback, and 2 runs the frame-reading loop of a connection.
 */
public final class ActionInvoker implements Thunk {
    public final Object first;
    public final Object second;
    public final int kind;

    public ActionInvoker(final int kind, final Object first, final Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    /**
     * first holds the reader and second the connection, the reverse of the parameter order.
     */
    public ActionInvoker(final Connection connection, final FrameReader frameReader) {
        this.kind = 2;
        this.second = connection;
        this.first = frameReader;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                ScanResultHandler.navigate((ScanResultHandler)this.first, HashCodes.concatPath(((RideEntity)this.second).getId(), "ride_detail/"), null, 6);
                return Unit.INSTANCE;
            case 1:
                ((ActionCallback)this.first).invoke((PoiItem)this.second);
                return Unit.INSTANCE;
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
