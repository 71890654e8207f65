/*
 * Carries out two named bridge actions by starting another app's activity. handle reads the JSON
 * arguments and builds a view intent for openUri or a dial intent for dial, then starts it as a
 * new task. Problems come back as result codes, not exceptions: 101 for an unknown action, 102 for
 * a missing or blank argument, 404 when starting fails, and 0 on success.
 */
package app.platform

import android.content.Context
import android.content.Intent
import android.net.Uri
import app.webbridge.BridgeHandler
import com.valvivio.novuto.core.bridge.BridgeResult
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Hands a link to another app.
 *
 * actions: openUri {uri} (ACTION_VIEW: http(s), geo:, market: …), dial {phone} (the dialer, with
 * the number filled in)
 */
class PlatformIntentLauncher(
    private val context: Context,
) : BridgeHandler {
    override suspend fun handle(name: String, json: String): BridgeResult {
        // JSON that doesn't parse, or whose top level isn't an object, leaves params null. The
        // action then reports its argument as missing (102) instead of throwing.
        val params = runCatching { Json.parseToJsonElement(json) as? JsonObject }.getOrNull()
        val intent = when (name) {
            "openUri" -> {
                val uri = params?.get("uri")?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotBlank() }
                    ?: return BridgeResult(102, null, "missing uri")
                Intent(Intent.ACTION_VIEW, Uri.parse(uri))
            }
            "dial" -> {
                val phone = params?.get("phone")?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotBlank() }
                    ?: return BridgeResult(102, null, "missing phone")
                // fromParts encodes the number as the scheme-specific part, so a character such as
                // # stays part of the number and is not read as a fragment.
                Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phone, null))
            }
            else -> return BridgeResult(101, null, "action not found")
        }
        return try {
            // Starting an activity from a context that isn't an activity requires
            // FLAG_ACTIVITY_NEW_TASK, so the flag is always added.
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            BridgeResult(0, null, "ok")
        } catch (e: Exception) {
            // No app on the device handles the link.
            BridgeResult(404, null, e.message ?: "no app can open it")
        }
    }
}
