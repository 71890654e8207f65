package app.ota;

// Flow that passes the upstream through a FilteringCollector built with windowMillis.
public final class ThrottledFlow implements t4.h_2 {
    public final t4.h_2 upstream;
    public final long windowMillis;

    public ThrottledFlow(t4.d_2 upstream, long windowMillis) {
        this.upstream = upstream;
        this.windowMillis = windowMillis;
    }

    @Override
    public final Object collect(t4.i collector, V3.c_2 completion) {
        // Each collect call wraps the collector in its own FilteringCollector.
        Object objCollect = this.upstream.collect(new FilteringCollector(collector, this.windowMillis), completion);
        // The suspended marker is passed up unchanged; any other result becomes R3.v_2.a.
        return objCollect == W3.a_2.COROUTINE_SUSPENDED ? objCollect : R3.v_2.a;
    }
}
