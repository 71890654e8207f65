/*
 * Writes one untyped input into a shared MutableState, converting it by the caseIndex fixed at
 * construction. Each instance is used as a plain one-argument function. The input's runtime type
 * must match what the chosen case casts it to, or the cast throws.
 */
package app.route

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize
import app.ride6.DrawerValue
import app.ride6.RideConstants

class DrawerStateHandler(val state: MutableState<Any?>, val caseIndex: Int) : (Any?) -> Unit {

    override fun invoke(input: Any?) {
        when (caseIndex) {
            0 -> {
                val map = input as Map<*, *>
                // Any true value gives true, and an empty map gives false. A value that is not a
                // Boolean throws.
                state.value = map.values.any { it as Boolean }
            }

            1 -> {
                val map = input as Map<*, *>
                // An empty map gives true, because all() holds when there are no values.
                state.value = map.values.all { it as Boolean }
            }

            2 -> {
                // A drag of 48 or more in either direction switches the target state
                val offset = input as Float
                // The current state is the fallback. A drag of -30 leaves it as it is, while -60
                // gives Expanded.
                var nextState = state.value as DrawerValue
                if (offset <= -48f) {
                    nextState = DrawerValue.Expanded
                } else if (offset >= 48f) {
                    nextState = DrawerValue.Collapsed
                }
                state.value = nextState
            }

            3 -> {
                val offset = input as Float
                var nextState = state.value as DrawerValue
                if (offset <= -48f) {
                    nextState = DrawerValue.Expanded
                } else if (offset >= 48f) {
                    nextState = DrawerValue.Collapsed
                }
                state.value = nextState
            }

            4 -> {
                // Upper 32 bits of the packed value: the width
                state.value = (input as IntSize).width.toFloat()
            }

            else -> {
                val status = input as Offset
                val stateCode = RideConstants.stateCode
                // The input is still cast to Offset first, so any other type throws before the
                // state is reset.
                state.value = false
            }
        }
    }
}
