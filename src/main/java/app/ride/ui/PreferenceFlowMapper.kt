/*
 * Wraps a source flow and, when collected, picks by kind how values reach the collector: kinds 0
 * to 4 route them through a StateFlowCollector built with a tag and the matching argument, and any
 * other kind forwards them and hands upstream errors to argument as a callback.
 */
package app.ride.ui

import app.ride2.RideHeartbeat
import app.route.StateFlowCollector
import bluetooth2.BluetoothConnection
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.catch
import scooter.link.RideFrame

internal class PreferenceFlowMapper<T>(
    private val source: Flow<T>,
    private val argument: Any?,
    private val kind: Int,
) : Flow<T> {

    override suspend fun collect(collector: FlowCollector<T>) {
        // The argument must have the type this kind casts it to, or the cast throws as collection
        // starts.
        when (kind) {
            0 -> source.collect(StateFlowCollector(1, collector, argument as PoiPreferenceRepository))
            1 -> source.collect(StateFlowCollector(2, collector, argument as SearchHistoryRepository))
            2 -> source.collect(StateFlowCollector(4, collector, argument as RideHeartbeat))
            3 -> source.collect(StateFlowCollector(9, collector, argument as RideFrame))
            4 -> source.collect(StateFlowCollector(10, collector, argument as BluetoothConnection))
            else -> source.catch { cause ->
                (argument as (Throwable) -> Unit)(cause)
            }.collect(collector)
        }
    }
}
