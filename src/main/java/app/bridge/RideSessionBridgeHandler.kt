/*
 * Handles one bridge action, "clearAfterUnbind", by releasing the active ride and replying ok;
 * every other action gets code 101.
 */
package app.bridge

import app.ride2.RideSessionController
import app.webbridge.BridgeHandler
import com.valvivio.novuto.core.bridge.BridgeResult

internal class RideSessionBridgeHandler(
    private val activeRideSession: RideSessionController
) : BridgeHandler {
    override suspend fun handle(action: String, payload: String): BridgeResult {
        return if (action != "clearAfterUnbind") {
            BridgeResult(code = 101, data = null, message = "action not found")
        } else {
            activeRideSession.releaseRide()
            BridgeResult(code = 0, data = null, message = "ok")
        }
    }
}
