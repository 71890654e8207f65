/*
 * Forwards every connection state to the bridge as a device connection event, for as long as the
 * state flow runs.
 */
package app.ble.calibration

import com.valvivio.novuto.core.ble.bridge.RideBleBridgeHandler

suspend fun RideBleBridgeHandler.`watchConnectionRoutine`(): Any? =
    client.connectionStateFlow.collect { state ->
        bridge.emitJson(JSON_DEVICE_CONNECTION_EVENT, connectionStatePayload(state))
    }
