// The other case R8 had merged into app.login.ConnectionStateNotifier: androidx.sqlite's framework
// cursor factory (bind the query's arguments, then create the cursor). The app builds
// ConnectionStateNotifier only with index 0 and the library keeps its own factory, so this file
// stays out of the build (held-out.txt).
package app.login

import android.database.sqlite.SQLiteCursor
import android.database.sqlite.SQLiteCursorDriver
import android.database.sqlite.SQLiteQuery
import androidx.sqlite.db.SupportSQLiteQuery
import androidx.sqlite.db.framework.FrameworkSQLiteProgram

class ConnectionStateNotifierLibraryParts(private val target: Any, private val index: Int) : (Any?, Any?, Any?, Any?) -> Any? {
    override fun invoke(arg1: Any?, arg2: Any?, arg3: Any?, arg4: Any?): Any? {
        return run {
            // 游标工厂：先绑定查询参数，再创建游标
            val driver = arg2 as SQLiteCursorDriver?
            val editTable = arg3 as String?
            val query = arg4 as SQLiteQuery?
            (target as SupportSQLiteQuery).bindTo(FrameworkSQLiteProgram(query!!))
            SQLiteCursor(driver, editTable, query)
        }
    }
}
