/*
 * Passes frames to the downstream collector only when their generation equals targetId, and drops
 * every other frame without error.
 */
package app.ota

import app.ride3.OtaTransportFrame
import kotlinx.coroutines.flow.FlowCollector

class FilteringCollector(
    private val downstream: FlowCollector<OtaTransportFrame>,
    private val targetId: Long,
) : FlowCollector<OtaTransportFrame> {
    override suspend fun emit(value: OtaTransportFrame) {
        if (value.generation == targetId) downstream.emit(value)
    }
}
