/*
 * Runs the handler registered for action with data and extra, then resolves callbackId with the
 * outcome on the main dispatcher.
 */
package app.webbridge

import com.valvivio.novuto.core.bridge.BridgeResult
import com.valvivio.novuto.core.bridge.WebBridge
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

//调用桥接 动作 具体处理
suspend fun BridgeCallContinuation(
    bridge: WebBridge,
    action: String,
    data: String,
    extra: String,
    callbackId: String
) {
    val result: BridgeResult = runCatching {
        // A missing handler or a null return gives code 101. Any exception, including a failed
        // BridgeResult cast, becomes code 500 carrying its message.
        bridge.bridge.handlers[action]?.handle(data, extra) as BridgeResult? ?: BridgeResult(
            101,
            null,
            "action not found"
        )
    }.getOrElse {
        BridgeResult(
            500,
            null,
            "internal error: ${it.message}"
        )
    }
    // Main.immediate runs at once when already on the main thread instead of re-dispatching.
    withContext(Dispatchers.Main.immediate) {
        bridge.resolveCallback(callbackId, result)
    }
}
