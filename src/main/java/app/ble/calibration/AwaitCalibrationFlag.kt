package app.ble.calibration

import com.valvivio.novuto.core.ble.bridge.RideBleBridgeHandler
import kotlinx.coroutines.flow.first

suspend fun RideBleBridgeHandler.`awaitCalibrationFlag`(command: Int): Boolean {
    // Suspends until a result for command arrives and only ever returns true, so the timeout is up
    // to the caller.
    client.messages.first { it.isResultFor(command) }
    return true
}
