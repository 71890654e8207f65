/*
 * Suspends until the connection state leaves CONNECTED and returns that first non-connected state.
 */
package app.ride3

import kotlinx.coroutines.flow.first

internal suspend fun BleHeartbeatManager.awaitConnectionState() =
    service.connectionStateFlow.first { it != ConnectionState.CONNECTED }
