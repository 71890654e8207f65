package com.valvivio.novuto.core.data.telemetry

import N2.f_2
import androidx.sqlite.SQLiteConnection
import b1.v_2
import app.support2.a_2
import m0.T_2
import n1.n_2

class DebugLogger(
    val target: Any?,
    val longArg: Long,
    val branch: Int
) : (Any?) -> Any? {
    override fun invoke(input: Any?): Any? {
        // One class serves two unrelated callbacks; branch selects which one runs.
        when (branch) {
            0 -> {
                // Branch 0 requires a SQLiteConnection input and a String target. Any other types
                // throw ClassCastException.
                val statement = input as SQLiteConnection
                return TelemetryDao_Impl.runQuery(
                    target as String,
                    longArg,
                    statement
                )
            }

            else -> {
                val result = input as v_2
                if (result.d()) {
                    val slot = target as T_2<n_2>
                    // The slot changes only when its value is more than 0.4 above longArg's, so
                    // small gaps leave it untouched.
                    if (n_2.c(slot.value.a) > n_2.c(
                            longArg
                        ) + 0.4f
                    ) {
                        // The new value is derived from the current value minus 1.0 together with
                        // longArg's value.
                        slot.value = n_2(
                            a_2.J(
                                4294967296L,
                                f_2.t(
                                    n_2.c(
                                        slot.value.a
                                    ) - 1.0f,
                                    n_2.c(longArg)
                                )
                            )
                        )
                    }
                }

                return Unit
            }
        }
    }
}
