package app.ota;

import app.ride3.OtaTransportFrame;

// Flow that passes the upstream through a FilteringCollector built with windowMillis.
public final class ThrottledFlow implements kotlinx.coroutines.flow.Flow<OtaTransportFrame> {
    public final kotlinx.coroutines.flow.Flow<OtaTransportFrame> upstream;
    public final long windowMillis;

    public ThrottledFlow(kotlinx.coroutines.flow.Flow<OtaTransportFrame> upstream, long windowMillis) {
        this.upstream = upstream;
        this.windowMillis = windowMillis;
    }

    @Override
    public final Object collect(kotlinx.coroutines.flow.FlowCollector<? super OtaTransportFrame> collector, kotlin.coroutines.Continuation<? super kotlin.Unit> completion) {
        // Each collect call wraps the collector in its own FilteringCollector.
        Object objCollect = this.upstream.collect(new FilteringCollector(collector, this.windowMillis), completion);
        // The suspended marker is passed up unchanged; any other result becomes kotlin.Unit.INSTANCE.
        return objCollect == kotlin.coroutines.intrinsics.CoroutineSingletons.COROUTINE_SUSPENDED ? objCollect : kotlin.Unit.INSTANCE;
    }
}
