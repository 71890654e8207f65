/*
 * Implements a one-argument function whose work depends on branch. When branch is 0, it runs a DAO
 * query on a SQLite connection and returns that query's result. For any other branch, it reacts to
 * a text layout result by stepping a font-size state down after overflow, and returns Unit.
 * Passing an argument of the wrong type makes its cast throw.
 */
package com.valvivio.novuto.core.data.telemetry

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import androidx.sqlite.SQLiteConnection

@Suppress("UNCHECKED_CAST")
class DebugLogger(
    val target: Any?,
    val longArg: Long,
    val branch: Int
) : (Any?) -> Any? {
    override fun invoke(input: Any?): Any? {
        // One class serves two unrelated callbacks; branch selects which one runs.
        when (branch) {
            0 -> {
                val statement = input as SQLiteConnection
                // The query string comes from target and the long parameter comes from longArg,
                // both fixed when the object is built.
                return TelemetryDao_Impl.runQuery(
                    target as String,
                    longArg,
                    statement
                )
            }

            else -> {
                val result = input as TextLayoutResult
                if (result.hasVisualOverflow) {
                    val slot = target as MutableState<TextUnit>
                    // longArg is a packed TextUnit; its low 32 bits hold the value's float bits.
                    val floor = Float.fromBits(longArg.toInt())
                    // The size is only reduced while it exceeds the floor by more than 0.4, and
                    // never below the floor. For example, with a floor of 12: 14 becomes 13, then
                    // 12, then stops; 12.5 becomes 12, because the result is clamped; 12.3 is left
                    // alone.
                    if (slot.value.value > floor + 0.4f) {
                        slot.value = maxOf(slot.value.value - 1.0f, floor).sp
                    }
                }

                return Unit
            }
        }
    }
}
