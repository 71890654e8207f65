/*
 * Supplies per-item content for a lazy list as a four-argument lambda taking the item scope, the
 * index, the composer and the changed flags; kind chooses the list. Kind 0 draws a RideEntity as a
 * clickable padded column of start time and distance and duration text, followed by k0.A_2.c. Kind
 * 1 draws a HistoryItem through HistoryRows.historyRow with two remembered actions and a divider.
 * Any other kind draws a RideDevice through V.a. All branches first run the same flag check, which
 * can end the call at composerImpl.U() before the item is read.
 */
package app.ride

import R0.W_2
import android.content.Context
import app.devices.DeviceTextContent
import app.devices.DeviceTrailingContent
import app.devices.DeviceViewModel
import app.history.HistoryRows
import app.ride.ui.HistoryItemAction
import app.ride3.RideDevice
import com.valvivio.novuto.core.data.RideEntity
import com.valvivio.novuto.feature.ride.search.HistoryItem
import java.util.Arrays
import java.util.Date
import k0.G0_2
import k0.V
import k2.A_2
import kotlin.jvm.internal.Lambda
import m0.u0_2

/**
 * items is indexed by the position argument, and the types of handler and target depend on kind.
 * Kind 0 casts them to A_2 and RideViewModel, kind 1 to two f4.c_2 callbacks, and other kinds to
 * DeviceViewModel and Context. A wrong type throws ClassCastException when the row is drawn.
 */
class RideRowContent(
    val items: List<*>,
    val handler: Any?,
    val target: Any?,
    val kind: Int
) : Lambda<Any>(4), f4.g_2 {

    override fun j(scope: Any?, index: Any?, composer: Any?, changed: Any?): Any {
        when (kind) {
            0 -> {
                val itemScope = scope as Y.b_2?
                val position = (index as Number).toInt()
                val composerImpl = composer as m0.p_2
                val changedFlags = (changed as Number).toInt()
                var dirty: Int
                // When bits 0xe of changedFlags are zero, 4 or 2 is ORed in from
                // composerImpl.g(itemScope). When bits 0x70 are zero, 32 or 16 is ORed in from
                // composerImpl.e(position).
                if ((changedFlags and 0xe) == 0) {
                    dirty = (if (composerImpl.g(itemScope)) 4 else 2) or changedFlags
                } else {
                    dirty = changedFlags
                }
                // Example: changedFlags 128 with g and e both false gives 128|2|16 = 146, which
                // the 0x2db mask leaves at 146, so only U() runs if G() is true. With g true
                // instead, 128|4|16 = 148 masks to 144 and the row is drawn.
                if (((if ((changedFlags and 0x70) == 0) dirty or (if (composerImpl.e(position)) 32 else 16) else dirty) and 0x2db) == 146 && composerImpl.G()) {
                    composerImpl.U()
                } else {
                    // A position outside items throws IndexOutOfBoundsException, and an element
                    // that is not a RideEntity throws ClassCastException.
                    val entity = items[position] as RideEntity
                    composerImpl.Z(-1298767799)
                    val fillModifier = androidx.compose.foundation.layout.c_2.e(y0.i.b, 1.0F)
                    composerImpl.Z(-1633490746)
                    val navController = handler as A_2
                    // A new OnClickLambda is built and passed to l0 only when either i check
                    // reports true or P() returns m0.l_2.a; otherwise the object from P() is the
                    // click action.
                    val changedState = composerImpl.i(navController) or composerImpl.i(entity)
                    var onClick = composerImpl.P()
                    if (changedState || onClick == m0.l_2.a) {
                        onClick = OnClickLambda(0, navController, entity)
                        composerImpl.l0(onClick)
                    }
                    val onClickAction = onClick as f4.a_2
                    composerImpl.t(false)
                    // The padding call wraps the clickable modifier, in the same order as
                    // fillMaxWidth().clickable{}.padding(12.dp) in rideRow.
                    val paddedModifier = androidx.compose.foundation.layout.a_2.i(androidx.compose.foundation.a_2.e(fillModifier, false, null, onClickAction, 7), 12f)
                    composerImpl.Z(-483455358)
                    val columnPolicy = X.u_2.a(X.i.c, y0.a_2.l, composerImpl)
                    composerImpl.Z(-1323940314)
                    val compositeKeyHash = composerImpl.P_3
                    val localMap = composerImpl.p()
                    T0.k_2.u0.javaClass
                    val nodeFactory = T0.j_2.b
                    val skippableContent = W_2.i(paddedModifier)
                    // If composerImpl.a is not an m0.d_2, m0.q_2.H() is called and a
                    // NullPointerException is thrown before any node is made.
                    if (composerImpl.a !is m0.d_2) {
                        m0.q_2.H()
                        throw NullPointerException()
                    }
                    composerImpl.c0()
                    // When composerImpl.O is true, o(nodeFactory) is called; otherwise o0() is
                    // called.
                    if (composerImpl.O) {
                        composerImpl.o(nodeFactory)
                    } else {
                        composerImpl.o0()
                    }
                    m0.q_2.U(T0.j_2.f, columnPolicy, composerImpl)
                    m0.q_2.U(T0.j_2.e, localMap, composerImpl)
                    val setCompositeKeyHash = T0.j_2.g
                    // The key hash goes through A.e_2.q only when O is true or P() differs from
                    // compositeKeyHash.
                    if (composerImpl.O || composerImpl.P() != compositeKeyHash) {
                        A.e_2.q(compositeKeyHash, composerImpl, compositeKeyHash, setCompositeKeyHash)
                    }
                    A.e_2.r(0, skippableContent, u0_2(composerImpl), composerImpl, 2058660585)
                    // Uses the shared dateFormat (pattern yyyy-MM-dd HH:mm, Locale.CHINA) on
                    // startTime, which Date reads as epoch milliseconds.
                    val s: String = RideHistoryScreen.dateFormat.format(Date(entity.startTime))
                    G0_2.b(s, null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composerImpl, 0, 0, 131070)
                    (target as RideViewModel).javaClass
                    val formatArgs = arrayOfNulls<Any>(3)
                    // Example: distanceMeters 12340 and durationSecs 3725 give "12.34 km · 62 分 5
                    // 秒". String.format without a Locale uses the default locale, so the decimal
                    // separator can differ.
                    val kilometers = entity.distanceMeters / 1000.0
                    val minutes = entity.durationSecs / 60
                    val seconds = entity.durationSecs % 60
                    formatArgs[0] = kilometers
                    formatArgs[1] = minutes
                    formatArgs[2] = seconds
                    G0_2.b(String.format("%.2f km · %d 分 %d 秒", *Arrays.copyOf(formatArgs, 3)), null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composerImpl, 0, 0, 131070)
                    A.e_2.v(composerImpl, false, true, false, false)
                    k0.A_2.c(null, 0.0F, 0L, composerImpl, 0)
                    composerImpl.t(false)
                }
                return Unit
            }
            1 -> {
                val itemScope = scope as Y.b_2?
                val position = (index as Number).toInt()
                val composerImpl = composer as m0.p_2
                val changedFlags = (changed as Number).toInt()
                var dirty: Int
                if ((changedFlags and 0xe) == 0) {
                    dirty = (if (composerImpl.g(itemScope)) 4 else 2) or changedFlags
                } else {
                    dirty = changedFlags
                }
                if (((if ((changedFlags and 0x70) == 0) dirty or (if (composerImpl.e(position)) 32 else 16) else dirty) and 0x2db) == 146 && composerImpl.G()) {
                    composerImpl.U()
                } else {
                    val item = items[position] as HistoryItem
                    composerImpl.Z(-1743603056)
                    composerImpl.Z(-1633490746)
                    val primaryCallback = handler as f4.c_2
                    // Each action is rebuilt when composerImpl.g reports a change in its callback
                    // or the item, or when P() returns m0.l_2.a. HistoryItemAction gets 0 for the
                    // handler callback and 1 for the target callback.
                    val primaryChanged = composerImpl.g(primaryCallback) or composerImpl.g(item)
                    var primaryRemembered = composerImpl.P()
                    val empty = m0.l_2.a
                    if (primaryChanged || primaryRemembered == empty) {
                        primaryRemembered = HistoryItemAction(primaryCallback, item, 0)
                        composerImpl.l0(primaryRemembered)
                    }
                    val primaryAction = primaryRemembered as f4.a_2
                    composerImpl.t(false)
                    composerImpl.Z(-1633490746)
                    val secondaryCallback = target as f4.c_2
                    val secondaryChanged = composerImpl.g(secondaryCallback) or composerImpl.g(item)
                    var secondaryRemembered = composerImpl.P()
                    if (secondaryChanged || secondaryRemembered == empty) {
                        secondaryRemembered = HistoryItemAction(secondaryCallback, item, 1)
                        composerImpl.l0(secondaryRemembered)
                    }
                    val secondaryAction = secondaryRemembered as f4.a_2
                    composerImpl.t(false)
                    HistoryRows.historyRow(item, primaryAction, secondaryAction, composerImpl, 0)
                    val dividerColor = E0.n_2.c(4293848814L)
                    // Every divider argument is a constant, so all history rows get the same
                    // divider whatever the item.
                    k0.A_2.d(androidx.compose.foundation.layout.a_2.m(y0.i.b, 56f, 0.0F, 0.0F, 0.0F, 14), 0.5f, dividerColor, composerImpl, 438)
                    composerImpl.t(false)
                }
                return Unit
            }
            else -> {
                val itemScope = scope as Y.b_2?
                val position = (index as Number).toInt()
                val composerImpl = composer as m0.p_2
                val changedFlags = (changed as Number).toInt()
                var dirty: Int
                if ((changedFlags and 0xe) == 0) {
                    dirty = (if (composerImpl.g(itemScope)) 4 else 2) or changedFlags
                } else {
                    dirty = changedFlags
                }
                if (((if ((changedFlags and 0x70) == 0) dirty or (if (composerImpl.e(position)) 32 else 16) else dirty) and 0x2db) == 146 && composerImpl.G()) {
                    composerImpl.U()
                } else {
                    val device = items[position] as RideDevice
                    composerImpl.Z(186946065)
                    val fillModifier = androidx.compose.foundation.layout.c_2.e(y0.i.b, 1.0F)
                    // Each of the three content lambdas is wrapped by u0.f_2.b under its own fixed
                    // key. The two DeviceTextContent lambdas differ only by kind 0 and 1, and the
                    // trailing one needs handler as a DeviceViewModel and target as a Context.
                    V.a(u0.f_2.b(composerImpl, -1133494666, DeviceTextContent(device, 0)), fillModifier, null, u0.f_2.b(composerImpl, 1916329875, DeviceTextContent(device, 1)), null, u0.f_2.b(composerImpl, 1086234705, DeviceTrailingContent(handler as DeviceViewModel, device, target as Context)), null, 0.0F, 0.0F, composerImpl, 199734)
                    composerImpl.t(false)
                }
                return Unit
            }
        }
    }
}
