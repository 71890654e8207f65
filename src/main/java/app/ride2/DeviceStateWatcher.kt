/*
 * Feeds connection-state updates to ConnectedStateAction; collectLatest cancels a running sync
 * loop whenever a newer state arrives.
 */
package app.ride2

import app.ride3.BleHeartbeatManager
import kotlinx.coroutines.flow.collectLatest

class DeviceStateWatcher(private val owner: PendingOrdersSync) {

    suspend fun watch() {
        (owner.bleClient as BleHeartbeatManager)
            .connectionStateFlow
            .collectLatest(ConnectedStateAction(owner))
    }

}
