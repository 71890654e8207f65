/*
 * Reads the payload as a JSON object and, for the toast action, passes its message text to the
 * injected toastSink, returning code 0.
 */
package app.bridge2

import app.webbridge.BridgeHandler
import com.valvivio.novuto.core.bridge.BridgeResult
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Bridge handler for showing a toast; "haptic" is accepted as a no-op.
 *
 * action: toast
 * payload: {"message":"hello"}
 */
class ToastBridgeHandler(
    private val toastSink: (String) -> Unit,
) : BridgeHandler {
    override suspend fun handle(action: String, payload: String): BridgeResult {
        // Any decode failure, including a blank payload or a JSON array, falls back to an empty
        // object, so a bad payload never fails the call.
        val json = runCatching { Json.decodeFromString(JsonObject.serializer(), payload) }.getOrElse { JsonObject(emptyMap()) }
        return when (action) {
            "toast" -> {
                // A missing or non-primitive message becomes an empty string, and toastSink is
                // still called with it.
                val msg = (json["message"] as? JsonPrimitive)?.content.orEmpty()
                toastSink(msg)
                BridgeResult(code = 0, msg = "ok")
            }
            "haptic" -> BridgeResult(code = 0, msg = "ok")
            else -> BridgeResult(code = 101, msg = "action not found")
        }
    }
}
