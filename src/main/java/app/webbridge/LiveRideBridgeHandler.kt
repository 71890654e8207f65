package app.webbridge

import app.live.LiveRideCoordinator
import app.live.LiveRideState
import com.valvivio.novuto.core.bridge.BridgeResult
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Lets the page follow the live ride (the state the ride notification shows).
 *
 * actions: start → follow the ride session; stop → stop following and remove the notification;
 * getState → {status, speedKmh, updatedAt, active} (status is the DeviceState name, e.g. ACTIVE).
 */
class LiveRideBridgeHandler(
    private val coordinator: LiveRideCoordinator,
) : BridgeHandler {
    override suspend fun handle(name: String, json: String): BridgeResult = when (name) {
        "start" -> {
            coordinator.start()
            BridgeResult(0, stateJson(coordinator.currentState()), "ok")
        }
        "stop" -> {
            coordinator.stop()
            BridgeResult(0, null, "ok")
        }
        "getState" -> BridgeResult(0, stateJson(coordinator.currentState()), "ok")
        else -> BridgeResult(101, null, "action not found")
    }

    private fun stateJson(state: LiveRideState): JsonObject = buildJsonObject {
        put("status", state.status.name)
        put("speedKmh", state.speedKmh)
        put("updatedAt", state.updatedAt)
        put("active", state.active)
    }
}
