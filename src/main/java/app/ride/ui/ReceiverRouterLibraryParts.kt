// Case 7 of ReceiverRouter: Compose foundation's hardware-key handling of a text field (dead keys,
// committed characters and the key-command table) that R8 merged with the app's handlers. The app
// uses the real library, so this file stays out of the build (held-out.txt).
package app.ride.ui

import android.view.KeyCharacterMap
import android.view.KeyEvent
import kotlin.jvm.internal.Ref

class ReceiverRouterLibraryParts(
    val caseIndex: Int,
    private val receiver: Any,
) : (Any?) -> Any? {

    override fun invoke(p1: Any?): Any? {
        // Case 7 returns whether the key event was consumed; every other caseIndex falls through
        // to Unit.
        when (caseIndex) {
            7 -> {
                val keyEvent = (p1 as M0.b_2).a
                val input = receiver as e0.k0_2
                var handled = false
                var commit: h1.a_2? = null
                // Text comes only from key-down events with a non-control character; unicodeChar 0
                // counts as control, so such keys go to the command path.
                if (keyEvent.action == KeyEvent.ACTION_DOWN &&
                    !Character.isISOControl(keyEvent.unicodeChar)
                ) {
                    val deadKeys = input.i
                    val unicodeChar = keyEvent.unicodeChar
                    // Bit 31 set is KeyCharacterMap's combining-accent flag; the accent is stored
                    // without that bit.
                    val codePoint: Int?
                    if ((unicodeChar and Int.MIN_VALUE) != 0) {
                        // Dead key: keep it to combine with the next key press.
                        deadKeys.a = unicodeChar and 0x7fffffff
                        codePoint = null
                    } else {
                        // A stored accent is used once: it is cleared before combining, whatever
                        // the result.
                        val pending = deadKeys.a
                        if (pending != null) {
                            deadKeys.a = null
                            val combined = KeyCharacterMap.getDeadChar(pending, unicodeChar)
                            // getDeadChar gives 0 when the pair has no combined form, so the plain
                            // character is committed and the accent is dropped; an acute accent
                            // then 'e' gives 'é'.
                            codePoint = if (combined == 0) unicodeChar else combined
                        } else {
                            codePoint = unicodeChar
                        }
                    }
                    if (codePoint != null) {
                        commit = h1.a_2(StringBuilder().appendCodePoint(codePoint).toString(), 1)
                    }
                }
                val selectionState = input.f
                val editable = input.d
                // Text only changes an editable field; on a read-only one handled stays false, and
                // the else-if keeps the command table from being tried.
                if (commit != null) {
                    if (editable) {
                        input.a(M0.c_2.B(commit))
                        selectionState.a = null
                        handled = true
                    }
                } else if (T2.a_2.s(M0.c_2.y(keyEvent), 2)) {
                    val command = input.j.u(keyEvent)
                    if (command != 0) {
                        // Commands 18..25 and 44..48 need an editable field, 1..17 and 26..43 run
                        // on any field, and a value outside 1..48 throws.
                        val editsText = when (command) {
                            in 1..17, in 26..43 -> false
                            in 18..25, in 44..48 -> true
                            else -> throw NullPointerException()
                        }
                        if (!editsText || editable) {
                            // handled ends as whatever value the command block leaves in consumed,
                            // which starts as true.
                            val consumed = Ref.BooleanRef()
                            consumed.element = true
                            val commandBlock = U.E0_2(command, input, consumed)
                            val currentLayout = input.a.d()
                            val value = input.c
                            val preparedSelection = app.state.H_2(value, input.g, currentLayout, selectionState)
                            val text = preparedSelection.g
                            commandBlock.invoke(preparedSelection)
                            // The new value goes to input.k only when the selection or the text
                            // changed.
                            if (!b1.x_2.a(preparedSelection.f, value.b) || text != value.a) {
                                input.k.invoke(h1.s_2.a(value, text, preparedSelection.f, 4))
                            }
                            input.h?.f = true
                            handled = consumed.element
                        }
                    }
                }
                return handled
            }
        }
        return Unit
    }

}
