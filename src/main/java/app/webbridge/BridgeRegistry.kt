/*
 * Maps action names, null included, to handlers; registering an existing name replaces its
 * handler.
 */
package app.webbridge

/** Action 处理器注册表：新增桥接 action 只需调用 register。 */
class BridgeRegistry {
    val handlers = mutableMapOf<String?, BridgeHandler>()
    var callback: ((String, String) -> Unit)? = null

    fun register(name: String?, handler: BridgeHandler) {
        handlers[name] = handler
    }
}
