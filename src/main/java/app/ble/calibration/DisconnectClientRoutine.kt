/*
 * Runs bleClient.disconnect on the client's GATT handle through runGattOperation, passing null
 * first.
 */
package app.ble.calibration

import com.valvivio.novuto.core.ble.bridge.RideBleBridgeHandler
import app.ride3.runGattOperation

suspend fun RideBleBridgeHandler.`disconnectClientRoutine`() {
    client.runGattOperation(null) { gatt -> bleClient.disconnect(gatt) }
}
