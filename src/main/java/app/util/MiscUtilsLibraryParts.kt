// Library code that R8 had merged into MiscUtils: a text-field selection check, a JSON builder
// helper and a callback wrapper, the atomic helpers of a resolvable future, a lowered LazyColumn
// and a lowered toggle. The real libraries provide all of it, so this file stays out of the build
// (held-out.txt); MiscUtils keeps the app's own functions.
package app.util

import R.g_2
import S3.D_2
import T.C_2
import T.s0_2
import U.f0_2
import U.s_2
import U0.l0_2
import X.O_2
import b1.x_2
import com.amap.api.col._3nsl.H0_2
import app.state.J_2
import app.state.K_2
import app.state.L_2
import app.state.M_2
import m0.F0_2
import m0.M0_2
import m0.N0_2
import m0.T_2
import m0.i0
import m4.j_2
import n4.h_2
import app.ble.rules.i

abstract class MiscUtilsLibraryParts {
    companion object {
        fun isLocationInBounds(k: K_2, isSymmetric: Boolean): Boolean {
            val bitmapDescriptor = k.d ?: return false
            val bounds: R0.p_2 = bitmapDescriptor.c() ?: return false

            val camPos = h4.a_2.Q(bounds)

            val d = k.j(isSymmetric)
            val x = D0.c_2.d(d)
            val y = D0.c_2.e(d)

            // The ranges are inclusive, so a point on an edge counts as inside. A null k.d or null
            // bounds returns false before this.
            return x in camPos.a..camPos.c && y in camPos.b..camPos.d
        }

        fun buildWithBlock(block: f4.e_2): h_2 {
            val jsonBuilder = h_2()
            jsonBuilder.d = a.a_2.m(jsonBuilder, block, jsonBuilder)
            return jsonBuilder
        }

        fun wrapWithCallback(block: f4.e_2, callback: f4.c_2): H0_2 {
            val wrapped = g_2(block, 9)
            v0.m_2.a
            return H0_2(10, wrapped, callback)
        }

    }

    abstract fun setNextWaiter(waiter: s1.f_2?, next: s1.f_2?)

    abstract fun setWaiterThread(waiter: s1.f_2?, thread: Thread?)

    abstract fun compareAndSetListeners(future: s1.g_2?, expect: s1.c_2?, update: s1.c_2?): Boolean

    abstract fun compareAndSetValue(future: s1.g_2?, expect: Any?, update: Any?): Boolean

    abstract fun compareAndSetWaiters(future: s1.g_2?, expect: s1.f_2?, update: s1.f_2?): Boolean

    abstract fun selectEntries(items: List<*>?, key: String?): List<*>?

    abstract fun matches(item: S0.h_2?): Boolean

    abstract fun extractValue(item: S0.h_2?): Any?
}

fun renderSlider(
    modifier: y0.l_2,
    state: Y.A_2,
    contentPadding: O_2,
    reverseLayout: Boolean,
    flingBehavior: s_2,
    userScrollEnabled: Boolean,
    beyondBoundsItemCount: Int,
    horizontalAlignment: y0.b_2,
    verticalArrangement: X.g_2,
    verticalAlignment: y0.c_2?,
    horizontalArrangement: X.e_2?,
    content: f4.c_2,
    composer: m0.p_2,
    changed: Int,
    changed1: Int
) {
    composer.a0(620764179)
    // Changed-flags for each parameter, packed in slots of bits.
    var dirty: Int
    // Each parameter has a slot of bits in changed. When its slot is 0, the value is compared here
    // and the result written into dirty; otherwise the caller's flags are kept.
    if ((changed and 0xe) == 0) {
        dirty = (if (composer.g(modifier)) 4 else 2) or changed
    } else {
        dirty = changed
    }
    if ((changed and 0x70) == 0) {
        dirty = dirty or (if (composer.g(state)) 32 else 16)
    }
    if ((changed and 0x380) == 0) {
        dirty = dirty or (if (composer.g(contentPadding)) 256 else 128)
    }
    if ((changed and 0x1c00) == 0) {
        dirty = dirty or (if (composer.h(reverseLayout)) 2048 else 1024)
    }
    if ((0xe000 and changed) == 0) {
        dirty = dirty or (if (composer.h(true)) 16384 else 8192)
    }
    if ((0x70000 and changed) == 0) {
        dirty = dirty or (if (composer.g(flingBehavior)) 131072 else 65536)
    }
    var dirty2 = (if ((0x380000 and changed) == 0) dirty or (if (composer.h(userScrollEnabled)) 1048576 else 524288) else dirty) or 0xc00000
    if ((0xe000000 and changed) == 0) {
        dirty2 = dirty2 or (if (composer.g(horizontalAlignment)) 67108864 else 33554432)
    }
    val dirty3 = if ((changed and 0x70000000) == 0) dirty2 or (if (composer.g(verticalArrangement)) 536870912 else 268435456) else dirty2
    val dirty4 = changed1 or 0x36
    val dirty5 = if ((changed1 and 0x380) == 0) dirty4 or (if (composer.i(content)) 256 else 128) else dirty4
    var beyondBoundsCount = beyondBoundsItemCount
    val verticalAlignmentOut: y0.c_2?
    val horizontalArrangementOut: X.e_2?
    if ((dirty3 and 0x5b6db6db) == 306783378 && (dirty5 and 0x2db) == 146 && composer.G()) {
        composer.U()
        verticalAlignmentOut = verticalAlignment
        horizontalArrangementOut = horizontalArrangement
    } else {
        composer.Z(-343736148)
        val latestContent: T_2 = m0.q_2.Q(content, composer)
        composer.Z(1157296644)
        val stateChanged = composer.g(state)
        var itemProviderCache = composer.P()
        val empty: m0.O_2 = m0.l_2.a
        // The item provider is rebuilt when state changed or the slot still holds the empty
        // sentinel from the first composition. The same guard protects the other cached objects
        // below.
        if (stateChanged || itemProviderCache === empty) {
            val intervals = Y.b_2()
            intervals.a = m0.q_2.L(Int.MAX_VALUE)
            intervals.b = m0.q_2.L(Int.MAX_VALUE)
            val contentLambda = Y.l_2(latestContent, 0)
            val policy = m0.O_2.d
            F0_2.a
            val stateClass = M0_2::class.java
            val derivedContent = m0.B_2(contentLambda, policy)
            val itemsLambda = O4.e_2(derivedContent, state, intervals, 4)
            val derivedItems = m0.B_2(itemsLambda, policy)
            itemProviderCache = Y.k_2(0, 0, stateClass, derivedItems, "value", "getValue()Ljava/lang/Object;")
            composer.l0(itemProviderCache)
        }
        composer.t(false)
        val itemProvider = itemProviderCache as j_2
        composer.t(false)
        composer.Z(596174919)
        val vertical: Any = true
        composer.Z(511388516)
        val semanticsChanged = composer.g(state) or composer.g(vertical)
        var semanticsCache = composer.P()
        if (semanticsChanged || semanticsCache === empty) {
            semanticsCache = Y.c_2(state)
            composer.l0(semanticsCache)
        }
        composer.t(false)
        val semanticState = semanticsCache as app.dispatch.D_2
        composer.t(false)
        composer.Z(773894976)
        composer.Z(-492369756)
        // The scope holder has no keys, so it is created once and kept across recompositions,
        // while state.x is reassigned on every run.
        var scopeCache = composer.P()
        if (scopeCache === empty) {
            val context: v4.d_2 = m0.q_2.A(composer)
            val scopeHolder = m0.x_2(context)
            composer.l0(scopeHolder)
            scopeCache = scopeHolder
        }
        composer.t(false)
        val coroutineScope: q4.x_2 = (scopeCache as m0.x_2).a
        composer.t(false)
        state.x = coroutineScope
        composer.Z(183156450)
        val keys = arrayOf<Any?>(state, contentPadding, reverseLayout, vertical, horizontalAlignment, null, null, verticalArrangement)
        composer.Z(-568225417)
        var keysChanged = false
        // Plain or evaluates all 8 comparisons, even after one reports a change.
        for (index in 0 until 8) {
            keysChanged = keysChanged or composer.g(keys[index])
        }
        var measurePolicyCache = composer.P()
        if (keysChanged || measurePolicyCache === empty) {
            measurePolicyCache = Y.p_2(state, contentPadding, reverseLayout, itemProvider, verticalArrangement, null, 0, horizontalAlignment, null)
            composer.l0(measurePolicyCache)
        }
        composer.t(false)
        val measurePolicy = measurePolicyCache as f4.e_2
        composer.t(false)
        val overscrollEffect: s0_2 = U.T_2.h(composer)
        val orientation = f0_2.Vertical
        val layoutModifier = a.a_2.F(
            modifier.e(state.n).e(state.o), itemProvider, semanticState, orientation,
            userScrollEnabled, reverseLayout, composer
        ).e(C_2.b)
        composer.Z(-1877443446)
        val zero: Any = 0
        composer.Z(511388516)
        val stateChangedAgain = composer.g(state)
        val beyondBoundsChanged = composer.g(zero) or stateChangedAgain
        var beyondBoundsCache = composer.P()
        if (beyondBoundsChanged || beyondBoundsCache === empty) {
            beyondBoundsCache = Y.d_2(state, 0)
            composer.l0(beyondBoundsCache)
        }
        composer.t(false)
        val beyondBoundsState = beyondBoundsCache as Y.d_2
        composer.t(false)
        val layoutDirectionLocal: N0_2 = l0_2.k
        val layoutDirection = composer.m(layoutDirectionLocal) as n1.l_2
        val lazyModifier = C.j_2.w(
            layoutModifier, beyondBoundsState, state.q, reverseLayout, layoutDirection,
            orientation, userScrollEnabled, composer
        ).e(overscrollEffect.d())
        composer.m(layoutDirectionLocal)
        D_2.f(
            itemProvider,
            androidx.compose.foundation.gestures.a_2.b(
                lazyModifier, state, orientation, overscrollEffect, userScrollEnabled,
                !reverseLayout, flingBehavior, state.e
            ),
            state.w, measurePolicy, composer, 0
        )
        // After a full composition, the restart lambda receives beyondBoundsCount 0 and null
        // alignment and arrangement, not the values passed in.
        beyondBoundsCount = 0
        verticalAlignmentOut = null
        horizontalArrangementOut = null
    }
    val scope: i0? = composer.x()
    if (scope != null) {
        scope.d = Y.m_2(
            modifier, state, contentPadding, reverseLayout, flingBehavior, userScrollEnabled,
            beyondBoundsCount, horizontalAlignment, verticalArrangement, verticalAlignmentOut,
            horizontalArrangementOut, content, changed, changed1
        )
    }
}

fun renderToggle(
    checked: Boolean,
    modifier: m1.f_2,
    colors: K_2,
    composer: m0.p_2,
    intIndex: Int
) {
    composer.a0(-1344558920)
    val checkedKey: Any = checked
    composer.Z(511388516)
    val keysChanged = composer.g(checkedKey) or composer.g(colors)
    var observerCache = composer.P()
    // The observer is rebuilt only when checked or colors changed, or on first composition.
    if (keysChanged || observerCache === m0.l_2.a) {
        observerCache = J_2(colors, checked)
        composer.l0(observerCache)
    }
    composer.t(false)
    val gestureObserver = observerCache as e0.f0_2

    T2.a_2.g(
        L_2(colors, checked),
        checked,
        modifier,
        x_2.f(colors.k().b),
        O0.C_2.a(i.b, gestureObserver, M_2(gestureObserver, null)),
        composer,
        (intIndex shl 3) and 0x3f0
    )
    val scope: i0? = composer.x()
    if (scope != null) {
        scope.d = g0.d_2(checked, modifier, colors, intIndex)
    }
}

