// Library lambdas R8 had merged into app.route.DispatchFunction: kinds 4 and 5 are the stdlib's
// element renderers of AbstractCollection.toString and AbstractMap.toString, kinds 10 to 14 are
// Room's (AmbiguousColumnResolver, CoroutinesRoom, RoomConnectionManager, RoomSQLiteQuery,
// AutoClosingRoomOpenHelper). The libraries keep their own and nothing in the app builds these
// kinds, so this file stays out of the build (held-out.txt).
package app.route

import androidx.room.AmbiguousColumnResolver
import androidx.room.CoroutinesRoom
import androidx.room.RoomConnectionManager
import androidx.room.RoomSQLiteQuery
import androidx.room.support.AutoClosingRoomOpenHelper
import functional.ActionCallback
import java.util.Locale
import java.util.concurrent.Callable

class DispatchFunctionLibraryParts(val target: Any, val kind: Int) : ActionCallback {
    override fun invoke(input: Any?): Any? {
        when (kind) {
            4 -> {
                val collection = target as S3.a_2<*>
                // The identity check keeps a collection that contains itself from recursing
                // forever in toString. A null element prints as "null".
                return if (input === collection) "(this Collection)" else input.toString()
            }
            5 -> {
                val entry = input as Map.Entry<*, *>
                val map = target as S3.e_2<*, *>
                val key = entry.key
                // The same self-reference guard applies to keys and values. A map holding itself
                // under key "k" renders "k=(this Map)".
                val keyString = if (key === map) "(this Map)" else key.toString()
                val value = entry.value
                val valueString = if (value === map) "(this Map)" else value.toString()
                return "$keyString=$valueString"
            }
            // Kinds 10 to 14 pass target and input unchanged to library helpers.
            10 -> {
                val solutionRef = target as kotlin.jvm.internal.x_2<*>
                return AmbiguousColumnResolver.c(solutionRef, input as List<*>)
            }
            11 -> {
                val callable = target as Callable<*>
                val continuation = input as q2.a_2
                return CoroutinesRoom.Companion.a(callable, continuation)
            }
            12 -> {
                val manager = target as RoomConnectionManager
                val connection = input as r2.a_2
                return RoomConnectionManager.a(manager, connection)
            }
            13 -> {
                val query = target as RoomSQLiteQuery
                val program = input as q2.c_2
                return RoomSQLiteQuery.b(query, program)
            }
            14 -> {
                val locale = target as Locale
                val connection = input as r2.a_2
                return AutoClosingRoomOpenHelper.AutoClosingSupportSQLiteDatabase.u(locale, connection)
            }
        }
        return Unit
    }
}
