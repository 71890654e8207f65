package app.ride3

import bluetooth2.RideBleManager
import kotlinx.coroutines.flow.first

/**
 * This suspends until DISCONNECTED is emitted. The cast fails if service is not a RideBleManager.
 */
suspend fun awaitTransportCoroutine(owner: BleHeartbeatManager) =
    (owner.service as RideBleManager).connectionStateFlow.first { it == ConnectionState.DISCONNECTED }
