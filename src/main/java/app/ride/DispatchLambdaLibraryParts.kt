// Library lambdas R8 had merged into app.ride.DispatchLambda: kind 8 is the stdlib's iterator of
// an array (Array.asIterable/asSequence), kinds 17 to 20 are Room's (RoomDatabase's transaction
// runnable and callable, SharedSQLiteStatement's statement, AndroidSQLiteDriverConnectionPool's
// connection) and kind 25 is androidx.sqlite framework's lazy open helper. The libraries keep their
// own and nothing in the app builds these kinds, so this file stays out of the build (held-out.txt).
package app.ride

import androidx.room.RoomDatabase
import androidx.room.SharedSQLiteStatement
import androidx.room.coroutines.AndroidSQLiteDriverConnectionPool
import app.holder.RefHolder
import app.sqlite.framework.DatabaseOpenHelper
import app.sqlite.framework.LazyOpenHelper
import functional.Thunk
import java.io.File
import java.util.concurrent.Callable

class DispatchLambdaLibraryParts(
    val target: Any?,
    val kind: Int
) : Thunk {

    override fun invoke(): Any? {
        @Suppress("UNCHECKED_CAST")
        return when (kind) {
            8 -> {
                // Thunk:()->Iterator<Any>
                val t = target as Array<Any>
                t.iterator()
            }

            17 -> {
                RoomDatabase.d(target as Runnable)
            }

            18 -> {
                val t = target as Callable<Any>
                RoomDatabase.b(t)
            }

            19 -> {
                val t = target as SharedSQLiteStatement
                SharedSQLiteStatement.a(t)
            }

            20 -> {
                val t = target as AndroidSQLiteDriverConnectionPool
                AndroidSQLiteDriverConnectionPool.b(t)
            }

            25 // Thunk:()->SQLiteOpenHelper
            -> {
                // The no-backup path is used only when a name exists and the flag is set;
                // otherwise the name, null included, is passed through as given.
                val t = target as LazyOpenHelper
                (
                    if (t.name != null && t.useNoBackupDirectory) {
                        val file = t.context.noBackupFilesDir
                        val db = t.name
                        // name cannot be null here because the condition checked it, e.g. "app.db"
                        // becomes an absolute path under noBackupFilesDir.
                        val absolutePath = File(file, db!!).absolutePath
                        DatabaseOpenHelper(
                            t.context,
                            absolutePath,
                            RefHolder(4),
                            t.callback,
                            t.allowDataLossOnRecovery
                        )
                    } else {
                        DatabaseOpenHelper(
                            t.context,
                            t.name,
                            RefHolder(4),
                            t.callback,
                            t.allowDataLossOnRecovery
                        )
                    }
                ).apply {
                    // Write-ahead logging is set after construction, on either path.
                    setWriteAheadLoggingEnabled(t.writeAheadLoggingEnabled)
                }
            }

            else -> throw IllegalArgumentException("Unknown kind: $kind")
        }
    }
}
