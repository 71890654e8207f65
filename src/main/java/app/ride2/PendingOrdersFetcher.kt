/*
 * Waits for the device's pending-orders reply.
 */
package app.ride2

import app.ride3.BleHeartbeatManager
import app.ride3.DeviceMessage
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import scooter.link.PendingOrders

class PendingOrdersFetcher(private val owner: PendingOrdersSync) {

    /**
     * Suspends until the first DeviceMessage carrying PendingOrders arrives and skips other
     * messages; it never completes without one, so callers bound it with a timeout.
     */
    suspend fun fetch(): PendingOrders =
        (owner.bleClient as BleHeartbeatManager)
            .messages
            .filterIsInstance<DeviceMessage>()
            .first { it.message is PendingOrders }
            .message as PendingOrders

}
