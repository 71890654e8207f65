package app.ride.ui

import androidx.compose.runtime.DisposableEffectScope
import androidx.sqlite.SQLiteConnection
import app.ride6.SwipeAxis as ModeType

/**
 * One-argument adapter around callback. Kind 1 returns the dispose result and kind 3 returns the
 * callback's result. Kinds 0, 4, 5 and the fallback return Unit.
 */
class EventHandler(
    val kind: Int,
    val callback: () -> Any?,
) : (Any?) -> Any? {

    // R8 also merged here a kind-3 instance bound to a fixed no-argument lambda of androidx.activity,
    // which no mapping names; the library has it and nothing in the app builds it.

    override fun invoke(o: Any?): Any? {
        when (kind) {
            0 -> {
                callback()
                return Unit
            }
            1 -> {
                // The callback runs when the effect leaves composition, not when it is registered.
                return (o as DisposableEffectScope).onDispose {
                    callback.invoke()
                }
            }
            2 -> {
                // Room's runInTransaction body: the connection is not used.
                o as SQLiteConnection
                return callback()
            }
            3 -> {
                return callback()
            }
            4 -> {
                val mode = o as ModeType
                // Kind 4 fires only for RIDE and kind 5 only for DATA. Other modes do nothing.
                if (mode == ModeType.RIDE) {
                    callback()
                }
                return Unit
            }
            5 -> {
                val mode = o as ModeType
                if (mode == ModeType.DATA) {
                    callback()
                }
                return Unit
            }
            else -> {
                callback()
                return Unit
            }
        }
    }

}
