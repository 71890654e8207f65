/*
 * Backs the page's storage bridge actions with a private SharedPreferences file. handle parses the
 * JSON arguments once, reads the key and dispatches on the action name. Actions that need a key
 * answer 102 when it is missing, unknown actions answer 101, and the rest answer 0. Writes use
 * apply(), so they reach disk in the background, but the next read sees them at once.
 */
package app.webbridge

import android.content.Context
import com.valvivio.novuto.core.bridge.BridgeResult
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * String key-value storage for the page that survives app restarts, in the SharedPreferences file
 * `novuto_h5_storage`.
 *
 * actions: getItem {key} → {value} (null when absent), setItem {key, value}, removeItem {key}, clear
 */
class StorageBridgeHandler(
    context: Context,
) : BridgeHandler {
    /**
     * MODE_PRIVATE limits the file to this app, and this one preferences instance serves every
     * call.
     */
    private val preferences = context.getSharedPreferences("novuto_h5_storage", Context.MODE_PRIVATE)

    override suspend fun handle(name: String, json: String): BridgeResult {
        // Malformed JSON, or a non-object such as an array, gives null params instead of an
        // exception, so every key action then reports a missing key.
        val params = runCatching { Json.parseToJsonElement(json) as? JsonObject }.getOrNull()
        // contentOrNull turns a JSON null key into null, and a number key such as 5 becomes the
        // string "5".
        val key = params?.get("key")?.jsonPrimitive?.contentOrNull
        return when (name) {
            "getItem" -> {
                if (key == null) return BridgeResult(102, null, "missing key")
                // An absent key reads as null, and the response carries it as JSON null rather
                // than as an empty string.
                val value = preferences.getString(key, null)
                BridgeResult(0, buildJsonObject { put("value", value?.let(::JsonPrimitive) ?: JsonNull) }, "ok")
            }
            "setItem" -> {
                if (key == null) return BridgeResult(102, null, "missing key")
                // A non-string value is stored as its JSON text.
                val value = when (val element = params?.get("value")) {
                    // A missing or null value makes setItem act like removeItem. A value of true
                    // is stored as the text true, so getItem later returns the string "true".
                    null, JsonNull -> null
                    is JsonPrimitive -> if (element.isString) element.content else element.toString()
                    else -> element.toString()
                }
                if (value == null) preferences.edit().remove(key).apply()
                else preferences.edit().putString(key, value).apply()
                BridgeResult(0, null, "ok")
            }
            "removeItem" -> {
                if (key == null) return BridgeResult(102, null, "missing key")
                preferences.edit().remove(key).apply()
                BridgeResult(0, null, "ok")
            }
            "clear" -> {
                // Needs no key, so clear still works when the arguments failed to parse.
                preferences.edit().clear().apply()
                BridgeResult(0, null, "ok")
            }
            else -> BridgeResult(101, null, "action not found")
        }
    }
}
