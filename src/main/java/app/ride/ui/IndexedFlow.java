/*
 * Wraps an upstream flow. On each collect it puts the downstream collector inside a new
 * FlowEmitter, whose kind is derived from index, and collects the upstream through that emitter. A
 * new emitter is built for every collection, so no emitter is shared between collectors. The
 * return value follows the suspend convention: the upstream's COROUTINE_SUSPENDED marker is passed
 * back unchanged so the caller suspends, and any other completion value is replaced by Unit.
 */
package app.ride.ui;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.FlowCollector;

/**
 * Flow that collects the source flow through a FlowEmitter whose kind is chosen by the index.
 */
public final class IndexedFlow implements Flow {

    /**
     * Index that selects the FlowEmitter kind.
     */
    public final int index;

    /**
     * Reference to the source flow.
     */
    public final Flow source;

    /**
     * Creates a new flow.
     *
     * @param source the upstream flow
     * @param index  selects the FlowEmitter kind
     */
    public IndexedFlow(Flow source, int index) {
        // index is stored as given; out-of-range values are not rejected here but fall to the
        // default kind at collect time.
        this.index = index;
        this.source = source;
    }


    @Override
    public final Object collect(FlowCollector collector, Continuation continuation) {
        // Indices 0 to 4 map to the same kind, and indices 5 to 10 map to the kind one higher (5
        // gives 6, 10 gives 11). Every other index, negative ones included, gives kind 12.
        switch (index) {
            case 0: {
                FlowEmitter emitter = new FlowEmitter(collector, 0);
                Object result = source.collect(emitter, continuation);
                // If the upstream suspends, the marker must reach the caller so that it waits to
                // be resumed; returning Unit here would report completion too early.
                return result != CoroutineSingletons.COROUTINE_SUSPENDED ? Unit.INSTANCE : result;
            }
            case 1: {
                FlowEmitter emitter = new FlowEmitter(collector, 1);
                Object result = source.collect(emitter, continuation);
                return result != CoroutineSingletons.COROUTINE_SUSPENDED ? Unit.INSTANCE : result;
            }
            case 2: {
                FlowEmitter emitter = new FlowEmitter(collector, 2);
                Object result = source.collect(emitter, continuation);
                return result != CoroutineSingletons.COROUTINE_SUSPENDED ? Unit.INSTANCE : result;
            }
            case 3: {
                FlowEmitter emitter = new FlowEmitter(collector, 3);
                Object result = source.collect(emitter, continuation);
                return result != CoroutineSingletons.COROUTINE_SUSPENDED ? Unit.INSTANCE : result;
            }
            case 4: {
                FlowEmitter emitter = new FlowEmitter(collector, 4);
                Object result = source.collect(emitter, continuation);
                return result != CoroutineSingletons.COROUTINE_SUSPENDED ? Unit.INSTANCE : result;
            }
            case 5: {
                // From here on the kind is one above the index: index 5 builds a FlowEmitter of
                // kind 6.
                FlowEmitter emitter = new FlowEmitter(collector, 6);
                Object result = source.collect(emitter, continuation);
                return result != CoroutineSingletons.COROUTINE_SUSPENDED ? Unit.INSTANCE : result;
            }
            case 6: {
                FlowEmitter emitter = new FlowEmitter(collector, 7);
                Object result = source.collect(emitter, continuation);
                return result != CoroutineSingletons.COROUTINE_SUSPENDED ? Unit.INSTANCE : result;
            }
            case 7: {
                FlowEmitter emitter = new FlowEmitter(collector, 8);
                Object result = source.collect(emitter, continuation);
                return result != CoroutineSingletons.COROUTINE_SUSPENDED ? Unit.INSTANCE : result;
            }
            case 8: {
                FlowEmitter emitter = new FlowEmitter(collector, 9);
                Object result = source.collect(emitter, continuation);
                return result != CoroutineSingletons.COROUTINE_SUSPENDED ? Unit.INSTANCE : result;
            }
            case 9: {
                FlowEmitter emitter = new FlowEmitter(collector, 10);
                Object result = source.collect(emitter, continuation);
                return result != CoroutineSingletons.COROUTINE_SUSPENDED ? Unit.INSTANCE : result;
            }
            case 10: {
                FlowEmitter emitter = new FlowEmitter(collector, 11);
                Object result = source.collect(emitter, continuation);
                return result != CoroutineSingletons.COROUTINE_SUSPENDED ? Unit.INSTANCE : result;
            }
            default: {
                // Reached by index 11 and above and by any negative index, all of which map to
                // kind 12.
                FlowEmitter emitter = new FlowEmitter(collector, 12);
                Object result = source.collect(emitter, continuation);
                return result != CoroutineSingletons.COROUTINE_SUSPENDED ? Unit.INSTANCE : result;
            }
        }
    }
}
