/*
 * Suspends until the connection state is CONNECTED, returning the CONNECTED value once it is seen.
 */
package app.ble.calibration

import com.valvivio.novuto.core.ble.bridge.RideBleBridgeHandler
import kotlinx.coroutines.flow.first

suspend fun RideBleBridgeHandler.`readConnectionState`(): Any? =
    client.connectionStateFlow.first { it == app.ride3.ConnectionState.CONNECTED }
