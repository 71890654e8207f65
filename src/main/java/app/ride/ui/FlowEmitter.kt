package app.ride.ui

import kotlinx.coroutines.flow.FlowCollector

/**
 * The collector [IndexedFlow] puts between its source and the downstream [collector]; [kind] is
 * the flow's operator as IndexedFlow chose it. The operators' own transforms are not in the tree
 * (nothing builds an IndexedFlow), so every value goes on to [collector] as it came.
 */
class FlowEmitter(
    val collector: FlowCollector<Any?>,
    val kind: Int,
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        collector.emit(value)
    }
}
