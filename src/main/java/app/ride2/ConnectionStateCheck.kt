package app.ride2

import app.ride3.ConnectionState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first

// Suspends until the BLE link reports CONNECTED.
internal fun RideConnectionMonitor.awaitConnected(): suspend CoroutineScope.() -> Boolean = {
    bleClient.connectionState.first { it == ConnectionState.CONNECTED }
    true
}
