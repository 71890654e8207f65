/*
 * Turns source.events into a snapshot flow and sends each emitted value to store via
 * RideRoute.controller, launching a separate coroutine in scope for each send.
 */
package app.state

import androidx.compose.runtime.snapshotFlow
import app.data.DataStore
import app.runtime.RideEventSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 观察 [source] 的快照变化，并把每个新值发送给 [store]。 */
suspend fun collectIntoStore(
    source: RideEventSource, store: DataStore,
    scope: CoroutineScope
) {
    snapshotFlow { source.events }
        .collect { payload ->
            scope.launch {
                store.send(payload, RideRoute.controller)
            }
        }
}
