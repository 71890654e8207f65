package app.login

import com.valvivio.novuto.NovutoApplication
import org.json.JSONObject

/**
 * With index 0, target is NovutoApplication and all four args are Strings, and the call returns
 * Unit. Other indexes belonged to a library cursor factory merged into this class (now
 * ConnectionStateNotifierLibraryParts); they return null.
 */
class ConnectionStateNotifier(private val target: Any, private val index: Int) : (Any?, Any?, Any?, Any?) -> Any? {
    override fun invoke(arg1: Any?, arg2: Any?, arg3: Any?, arg4: Any?): Any? {
        return if (index == 0) {
            val state = arg1 as String
            val message = arg2 as String
            val name = arg3 as String
            val macAddress = arg4 as String
            // Every value is quoted, so names or messages containing quotes still yield valid
            // JSON.
            val payload = "{\"state\":${JSONObject.quote(state)},\"message\":${JSONObject.quote(message)},\"name\":${JSONObject.quote(name)},\"macAddress\":${JSONObject.quote(macAddress)}}"
            val application = target as NovutoApplication
            listOf(
                application.bridge,
                application.bridge2,
                application.bridge3,
                application.bridge4
            ).forEach { it.callback?.invoke("ble.connectionStateChanged", payload) }
            Unit
        } else {
            null
        }
    }
}
