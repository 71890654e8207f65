package app.ble.calibration

import app.ride3.FrameReceived
import com.valvivio.novuto.core.ble.bridge.RideBleBridgeHandler
import kotlinx.coroutines.flow.first

suspend fun RideBleBridgeHandler.`awaitCalibrationFlag`(command: Int): Boolean {
    // Suspends until a result for command arrives and only ever returns true, so the timeout is up
    // to the caller.
    client.messages.first { it.isResultFor(command) }
    return true
}

/** The device's reply to a calibration-flag command: an empty frame with the command's id (EmptyResultMatcher). */
private fun Any?.isResultFor(command: Int): Boolean =
    this is FrameReceived && commandId == command && payload.isEmpty()
