/*
 * Draws one of three screens, chosen by kind: a full-screen dimmed layer under a rounded card, the
 * body of that card, or a row with an input field. Kind 0 builds a second DeviceScreenContent with
 * kind 1 as the card's content. It passes on the same state and the same three callbacks, so the
 * body runs inside the card. Kind 1 reads the phase and failureResolution of the
 * BleReconnectOverlayState to choose a dialog. Every other kind treats state as the query String.
 * Every branch starts with onRetry as its action, and only one case in the body branch swaps it
 * for onDialogDismiss.
 */
package app.dialog

import A.j0_2
import I0.H_2
import R0.W_2
import androidx.compose.foundation.layout.FillElement
import app.actions.ClickAction
import app.ride.ui.ActionDispatcher
import app.ride.ui.EventHandler
import app.ride2.BleReconnectOverlayState
import app.ride2.CalibrationGridState
import app.ride2.DialogVisibility
import app.theme.FontSizes
import b1.y_2
import e0.T_2
import k0.G0_2
import k0.J_2
import k0.t0_2
import m0.O_2
import m0.p_2
import m0.u0_2

/**
 * Composable content selected by [kind]: 0 draws the dimmed scrim with the dialog card,
 * 1 draws the dialog body for the current overlay phase, anything else draws the search bar.
 */
class DeviceScreenContent(
    @JvmField val state: Any?,
    @JvmField val onRetry: () -> Any?,
    @JvmField val onDialogDismiss: () -> Any?,
    @JvmField val onQueryChange: (Any?) -> Any?,
    @JvmField val kind: Int
) : (Any?, Any?) -> Any? {
    /**
     * Each branch first tests the Int in changed. When its low two bits equal 2 and composer.G()
     * returns true, the branch only calls composer.U() and returns Unit. For example, changed = 6
     * gives 6 and 3 = 2, so the branch may skip, while changed = 7 gives 3 and the layout runs.
     */
    override fun invoke(composerParam: Any?, changed: Any?): Any? {
        // action goes to the dialogs and to the clear icon. In the kind 0 and search-row branches
        // it is always onRetry; only the failure case of kind 1 reassigns it.
        var action: () -> Any? = this.onRetry
        // Each remember step compares the value read from composer.P() with emptyMarker. A match
        // means nothing has been stored yet, so the callback object is built and stored on the
        // first run even when no input changed.
        val emptyMarker: O_2 = m0.l_2.a
        val baseModifier = y0.i.b
        when (this.kind) {
            0 -> {
                val composer = composerParam as p_2
                if (((changed as Int) and 3) == 2 && composer.G()) {
                    composer.U()
                } else {
                    val fill: FillElement = androidx.compose.foundation.layout.c_2.c
                    val alignment = y0.a_2.g
                    composer.Z(733328855)
                    val measurePolicy = X.o_2.c(alignment, false, composer)
                    composer.Z(-1323940314)
                    val compositeKeyHash = composer.P_3
                    val localMap = composer.p()
                    val constructor = T0.j_2.b
                    val skippableUpdate = W_2.i(fill)
                    // The applier check runs before any node is emitted. If composer.a is not an
                    // m0.d_2, the code calls m0.q_2.H() and then throws NullPointerException, so
                    // nothing below it runs.
                    if (composer.a !is m0.d_2) {
                        m0.q_2.H()
                        throw NullPointerException()
                    }
                    composer.c0()
                    // composer.O picks the node path: constructor is passed to o when O is true,
                    // otherwise o0() is called. The same choice repeats for every layout node in
                    // this file.
                    if (composer.O) {
                        composer.o(constructor)
                    } else {
                        composer.o0()
                    }
                    m0.q_2.U(T0.j_2.f, measurePolicy, composer)
                    m0.q_2.U(T0.j_2.e, localMap, composer)
                    val setHash = T0.j_2.g
                    // A.e_2.q runs only when O is true or the value read back differs from
                    // compositeKeyHash. If the hash is unchanged on a later pass, this step is
                    // skipped.
                    if (composer.O || composer.P() != compositeKeyHash) {
                        A.e_2.q(compositeKeyHash, composer, compositeKeyHash, setHash)
                    }
                    A.e_2.r(0, skippableUpdate, u0_2(composer), composer, 2058660585)
                    // The filled layer is emitted before the card within the same container. It
                    // uses the fill modifier with E0.r_2.b combined with 0.35F.
                    X.o_2.a(
                        androidx.compose.foundation.a_2.b(fill, E0.r_2.b(E0.r_2.b, 0.35F), E0.n_2.a_4),
                        composer,
                        6
                    )
                    // The card's width fraction is 1.0F before M0.c_2.G is applied. The shape
                    // receives cornerRadius for both arguments, 20f each.
                    val cardModifier = M0.c_2.G(androidx.compose.foundation.layout.c_2.e(baseModifier, 1.0F))
                    val cornerRadius = 20f
                    val shape = d0.e_2.b(cornerRadius, cornerRadius)
                    val containerColor = E0.r_2.c
                    val onDismiss = this.onDialogDismiss
                    val onQuery = this.onQueryChange
                    // The cast to BleReconnectOverlayState happens here, so a null state or a
                    // state of another type throws before the card body is built. The kind 1
                    // instance shares this instance's onRetry, onDismiss and onQuery.
                    t0_2.a(
                        cardModifier, shape, containerColor, 0L, 0.0F, 12f, null,
                        u0.f_2.b(
                            composer,
                            -1240746858,
                            DeviceScreenContent(state as BleReconnectOverlayState, this.onRetry, onDismiss, onQuery, 1)
                        ),
                        composer, 12779904, 88
                    )
                    A.e_2.v(composer, false, true, false, false)
                }
                return Unit
            }

            1 -> {
                val composer = composerParam as p_2
                if (((changed as Int) and 3) == 2 && composer.G()) {
                    composer.U()
                } else {
                    // The ordinal of phase selects the body. Ordinal 0 draws nothing. Ordinal 1
                    // shows reconnect or retry content. Ordinal 2 shows the failure dialog. Any
                    // other ordinal calls composer.t(false) and then throws G1.l_2(0).
                    val overlay = state as BleReconnectOverlayState
                    val ordinal = overlay.phase.ordinal
                    if (ordinal != 0) {
                        if (ordinal != 1) {
                            if (ordinal != 2) {
                                composer.Z(1643179575)
                                composer.t(false)
                                throw G1.l_2(0)
                            }
                            // Both action and the flag passed to showDialogWith come from one
                            // comparison. If failureResolution equals CONTINUE_WITHOUT_DEVICE,
                            // action becomes onDialogDismiss and the flag is true. For any other
                            // resolution, action stays onRetry and the flag is false.
                            composer.Z(1643197546)
                            val continueWithoutDevice = CalibrationGridState.CONTINUE_WITHOUT_DEVICE
                            val onDismiss = this.onDialogDismiss
                            val resolution = overlay.failureResolution
                            if (resolution == continueWithoutDevice) {
                                action = onDismiss
                            }
                            composer.Z(-1633490746)
                            val onQuery = this.onQueryChange
                            // The non-short-circuit or makes both g calls run on every pass. A new
                            // ActionDispatcher(1, onQuery, overlay) is built and stored through l0
                            // only when either call returns true or nothing is stored yet.
                            // Otherwise the stored instance is reused.
                            val inputsChanged = composer.g(onQuery) or composer.g(overlay)
                            var rememberedValue: Any? = composer.P()
                            if (inputsChanged || rememberedValue == emptyMarker) {
                                rememberedValue = ActionDispatcher(1, onQuery, overlay)
                                composer.l0(rememberedValue)
                            }
                            val dispatch = rememberedValue as () -> Any?
                            composer.t(false)
                            // The t(false) on the line below pairs with the Z(1643197546) that
                            // opened this branch. The t(false) above it pairs with Z(-1633490746).
                            showDialogWith(action, dispatch, resolution == continueWithoutDevice, onDismiss, composer, 0)
                            composer.t(false)
                        } else {
                            composer.Z(-600990846)
                            val reconnecting = DialogVisibility.Reconnecting
                            // showReconnectDialog is chosen only when phase is Reconnecting and
                            // bluetoothEnabled is false. Every other case, including Reconnecting
                            // with bluetoothEnabled true, goes to showRetryContent with attempt
                            // and maxAttempts. Both receive action, which is still onRetry on this
                            // path.
                            if (overlay.phase == reconnecting && !overlay.bluetoothEnabled) {
                                composer.Z(-600945586)
                                showReconnectDialog(action, composer, 0)
                                composer.t(false)
                            } else {
                                composer.Z(-600840651)
                                showRetryContent(overlay.attempt, overlay.maxAttempts, action, composer, 0)
                                composer.t(false)
                            }
                            composer.t(false)
                        }
                    } else {
                        // Ordinal 0 only calls Z and t(false) and emits no content.
                        composer.Z(1643217594)
                        composer.t(false)
                    }
                }
                return Unit
            }

            else -> {
                // This branch serves every kind other than 0 and 1. It lays out a row in this
                // order: a leading icon, a spacer, a box holding the placeholder and the text
                // field, and then the clear icon when the query is not empty.
                val composer = composerParam as p_2
                if (((changed as Int) and 3) == 2 && composer.G()) {
                    composer.U()
                } else {
                    val centerVertically = y0.a_2.j
                    val fillWidth = androidx.compose.foundation.layout.c_2.e(baseModifier, 1.0F)
                    val spacing = 8f
                    // rowModifier gets the width fraction 1.0F, then 12f and spacing (8f) through
                    // a_2.j. spacing also sizes the spacer that follows the leading icon.
                    val rowModifier = androidx.compose.foundation.layout.a_2.j(fillWidth, 12f, spacing)
                    composer.Z(693286680)
                    val rowPolicy = X.V.a(X.i.a, centerVertically, composer)
                    composer.Z(-1323940314)
                    val compositeKeyHash = composer.P_3
                    val localMap = composer.p()
                    val constructor = T0.j_2.b
                    val skippableUpdate = W_2.i(rowModifier)
                    // validApplier is computed once and then checked again before the nested box
                    // is emitted. Both nodes therefore call m0.q_2.H() and throw in the same way
                    // when the check fails.
                    val validApplier = composer.a is m0.d_2
                    if (!validApplier) {
                        m0.q_2.H()
                        throw NullPointerException()
                    }
                    composer.c0()
                    if (composer.O) {
                        composer.o(constructor)
                    } else {
                        composer.o0()
                    }
                    val setMeasurePolicy = T0.j_2.f
                    m0.q_2.U(setMeasurePolicy, rowPolicy, composer)
                    val setLocals = T0.j_2.e
                    m0.q_2.U(setLocals, localMap, composer)
                    val setHash = T0.j_2.g
                    if (composer.O || composer.P() != compositeKeyHash) {
                        A.e_2.q(compositeKeyHash, composer, compositeKeyHash, setHash)
                    }
                    skippableUpdate.c(u0_2(composer), composer, 0)
                    composer.Z(2058660585)
                    val searchIcon = W4.d_2.t()
                    val iconTint = E0.n_2.c(4287137928L)
                    val iconSize = 18f
                    // The leading icon has a null description and is sized by iconSize (18f). The
                    // clear icon later reuses the same size.
                    J_2.b(searchIcon, null, androidx.compose.foundation.layout.c_2.k(baseModifier, iconSize), iconTint, composer, 3504, 0)
                    F2.G_2.e(composer, androidx.compose.foundation.layout.c_2.m(baseModifier, spacing))
                    val boxModifier = X.W_2.a()
                    composer.Z(733328855)
                    val boxPolicy = X.o_2.c(y0.a_2.a, false, composer)
                    composer.Z(-1323940314)
                    val boxKeyHash = composer.P_3
                    val boxLocalMap = composer.p()
                    val boxUpdate = W_2.i(boxModifier)
                    if (!validApplier) {
                        m0.q_2.H()
                        throw NullPointerException()
                    }
                    composer.c0()
                    if (composer.O) {
                        composer.o(constructor)
                    } else {
                        composer.o0()
                    }
                    m0.q_2.U(setMeasurePolicy, boxPolicy, composer)
                    m0.q_2.U(setLocals, boxLocalMap, composer)
                    if (composer.O || composer.P() != boxKeyHash) {
                        A.e_2.q(boxKeyHash, composer, boxKeyHash, setHash)
                    }
                    A.e_2.r(0, boxUpdate, u0_2(composer), composer, 2058660585)
                    // The cast requires a non-null String. For any other state the cast throws
                    // before the field is drawn.
                    val query = state as String
                    // Placeholder is shown only while the query is empty
                    if (query.length == 0) {
                        composer.Z(-893256324)
                        // The placeholder uses FontSizes.body, the same size that textStyle gives
                        // the field text below.
                        G0_2.b(
                            "\u641c\u7d22\u5730\u70b9", null, E0.n_2.c(4289374890L), FontSizes.body, null, null, null,
                            0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 390, 0, 131058
                        )
                    } else {
                        composer.Z(-899789791)
                    }
                    // The Z keys differ between the placeholder case and the empty case. This
                    // single t(false) pairs with whichever one ran.
                    composer.t(false)
                    val fontSize = FontSizes.body
                    val textColor = E0.n_2.c(4279900698L)
                    val textStyle = y_2(textColor, fontSize, null, null, 16777212)
                    val cursorBrush = E0.J_2(E0.n_2.c(4281036031L))
                    val keyboardOptions = e0.W_2(3, 23)
                    composer.Z(5004770)
                    val onDismiss = this.onDialogDismiss
                    // EventHandler(0, onDismiss) is rebuilt only when g reports onDismiss or
                    // nothing is stored yet. keyboardActions is then built from it, so the
                    // keyboard action is tied to onDialogDismiss and not to onQueryChange.
                    val dismissChanged = composer.g(onDismiss)
                    var rememberedValue: Any? = composer.P()
                    if (dismissChanged || rememberedValue == emptyMarker) {
                        rememberedValue = EventHandler(0, onDismiss)
                        composer.l0(rememberedValue)
                    }
                    val onSearch = rememberedValue as (Any?) -> Any?
                    composer.t(false)
                    val keyboardActions = e0.V(47, onSearch)
                    val fieldModifier = androidx.compose.foundation.layout.c_2.e(baseModifier, 1.0F)
                    // The field receives query as its value and onQueryChange as its change
                    // callback, so the text it shows comes from state on each pass. fieldModifier
                    // gives it the width fraction 1.0F.
                    T_2.c(
                        query, this.onQueryChange, fieldModifier, false, false, textStyle, keyboardOptions, keyboardActions, true,
                        0, 0, null, null, null, cursorBrush, null, composer, 102236544, 24576
                    )
                    // A.e_2.v is called once here, after the box content, and once again at the
                    // end of the row. This matches the two layouts opened above.
                    A.e_2.v(composer, false, true, false, false)
                    // This test is the reverse of the placeholder test. For query "ab" the row
                    // shows the field and the clear icon; for an empty query it shows the
                    // placeholder and no clear icon.
                    if (query.length > 0) {
                        composer.Z(-484175010)
                        F2.G_2.e(composer, androidx.compose.foundation.layout.c_2.m(baseModifier, 4f))
                        // Builds and caches the Filled.Clear icon on first use
                        var clearIcon = W4.l_2.c
                        if (clearIcon == null) {
                            // The vector has a 24 by 24 size and viewport. The path traces two
                            // crossing bars between 5 and 19 on each axis that meet around (12,
                            // 12). path.e() closes the path before it is added with fillBrush.
                            val builder = I0.e_2("Filled.Clear", 24.0F, 24.0F, 24.0F, 24.0F, 0L, 0, false, 96)
                            val defaultFillType = H_2.a
                            val fillBrush = E0.J_2(E0.r_2.b)
                            val path = j0_2(1)
                            path.n(19.0F, 6.41F)
                            path.l(17.59F, 5.0F)
                            path.l(12.0F, 10.59F)
                            path.l(6.41F, 5.0F)
                            path.l(5.0F, 6.41F)
                            path.l(10.59F, 12.0F)
                            path.l(5.0F, 17.59F)
                            path.l(6.41F, 19.0F)
                            path.l(12.0F, 13.41F)
                            path.l(17.59F, 19.0F)
                            path.l(19.0F, 17.59F)
                            path.l(13.41F, 12.0F)
                            path.e()
                            I0.e_2.a(builder, path.a, fillBrush)
                            clearIcon = builder.b()
                            W4.l_2.c = clearIcon
                        }
                        val clearTint = E0.n_2.c(4287137928L)
                        val clearModifier = androidx.compose.foundation.layout.c_2.k(baseModifier, iconSize)
                        composer.Z(5004770)
                        // In this branch action is always onRetry, because only the kind 1 branch
                        // reassigns it. ClickAction(6, action) is rebuilt only when g reports
                        // action or nothing is stored yet.
                        val actionChanged = composer.g(action)
                        var clearAction: Any? = composer.P()
                        if (actionChanged || clearAction == emptyMarker) {
                            clearAction = ClickAction(6, action)
                            composer.l0(clearAction)
                        }
                        val onClear = clearAction as () -> Any?
                        composer.t(false)
                        // onClear is handed to a_2.e together with clearModifier, and the icon is
                        // given a description string and the same tint as the leading icon.
                        J_2.b(
                            clearIcon, "\u6e05\u9664", androidx.compose.foundation.a_2.e(clearModifier, false, null, onClear, 7), clearTint,
                            composer, 3120, 0
                        )
                    } else {
                        composer.Z(-491766693)
                    }
                    composer.t(false)
                    A.e_2.v(composer, false, true, false, false)
                }
                return Unit
            }
        }
    }
}
