/*
 * Suspends until the BLE client's installation flag flow emits a non-null value, then returns
 * true.
 */
package app.ride2

import app.ride3.BleHeartbeatManager
import kotlinx.coroutines.flow.first

internal class ActiveSessionCollector(
    private val activeSession: RideSessionController
) {
    suspend fun run() =
        (activeSession.bleClient as BleHeartbeatManager).installationFlagFlow.first { it != null } != null
}
