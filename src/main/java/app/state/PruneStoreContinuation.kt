package app.state

import app.data.DataStore
import app.draw.DrawEvent

/** 以 [minEpochMs] 构造 [DrawEvent]，并按 [RideRoute.controller] 发送给 [store]。 */
suspend fun pruneStore(store: DataStore, minEpochMs: Long) {
    val event = DrawEvent(minEpochMs)
    store.send(event, RideRoute.controller)
}
