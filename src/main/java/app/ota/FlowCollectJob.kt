/*
 * Casts the owner's connection to RideBleManager and collects its connection states into a
 * RideDispatcher.
 */
package app.ota

import app.ride.ui.RideDispatcher
import bluetooth2.RideBleManager

class FlowCollectJob(private val owner: OtaUpgradeManager) {
    suspend fun run() {
        (owner.connection as RideBleManager).connectionStateFlow
            .collect(RideDispatcher(owner, 9))
    }
}
