package app.webbridge

import com.valvivio.novuto.core.bridge.BridgeResult
import com.valvivio.novuto.core.bridge.WebBridge
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

//调用桥接 动作 具体处理
suspend fun runBridgeCall(
    bridge: WebBridge,
    action: String,
    data: String,
    extra: String?,
    callbackId: String
) {
    val result: BridgeResult = runCatching {
        bridge.bridge.handlers[action]?.handle(data, extra) ?: BridgeResult(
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
    withContext(Dispatchers.Main.immediate) {
        bridge.sendResult(callbackId, result.errCode, result.message)
    }
}
