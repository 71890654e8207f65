package app.login

import android.database.sqlite.SQLiteCursor
import android.database.sqlite.SQLiteCursorDriver
import android.database.sqlite.SQLiteQuery
import androidx.sqlite.db.SupportSQLiteQuery
import androidx.sqlite.db.framework.FrameworkSQLiteProgram
import com.valvivio.novuto.NovutoApplication
import org.json.JSONObject

/**
 * With index 0, target is NovutoApplication and all four args are Strings, and the call returns
 * Unit. Otherwise target is a SupportSQLiteQuery and this acts as a cursor factory.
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
            // 游标工厂：先绑定查询参数，再创建游标
            val driver = arg2 as SQLiteCursorDriver?
            val editTable = arg3 as String?
            val query = arg4 as SQLiteQuery?
            (target as SupportSQLiteQuery).bindTo(FrameworkSQLiteProgram(query!!))
            SQLiteCursor(driver, editTable, query)
        }
    }
}
