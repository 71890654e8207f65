package app.ride2

import android.os.Handler
import android.os.Looper
import androidx.compose.ui.geometry.Offset
import app.actions.BoundCallback
import app.navigation.NavAction
import app.notice.ChoiceAction
import app.notice.NoticeDialog
import app.notice.NoticeUiState
import app.notice.NoticeViewModel
import app.reconnect.ReconnectSheet
import app.ride6.SwipeAxis
import app.ride6.ToggleChip
import com.valvivio.novuto.ble.CalibratingActivity
import com.valvivio.novuto.core.bridge.WebBridge
import com.valvivio.novuto.core.data.telemetry.RideFinishOutboxEntity
import kotlin.jvm.internal.Ref
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * One function type serves several call sites. kind picks the body, and target and extra hold the
 * captured values for that body. A kind that doesn't match its captures fails with a
 * ClassCastException.
 */
class RouteLambda(
    private val kind: Int,
    private val target: Any?,
    private val extra: Any?,
) : (Any?, Any?) -> Any? {
    /**
     * Every branch returns Unit.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? {
        if (kind == 0) {
            // p1 and p2 are logged as "chunk=p1/p2", so p1 = 3 and p2 = 10 give chunk=3/10.
            val chunkSize = p1 as Int
            val totalChunks = p2 as Int
            val logger = (target as RideFinishSyncer).logger
            val outboxEntity = extra as RideFinishOutboxEntity
            logger.log(
                "停止骑行同步 | 批量上传进度 | " +
                    "rideId=${outboxEntity.businessId} | chunk=$chunkSize/$totalChunks",
            )
        } else if (kind == 1) {
            val composer = p1 as m0.p_2
            // When the low two bits of p2 equal 2 and composer.G() is true, only composer.U() runs
            // and no dialog is built.
            if (((p2 as Int) and 3) == 2 && composer.G()) {
                composer.U()
            } else {
                val backStackEntry = target as k2.k_2?
                if (backStackEntry != null) {
                    composer.Z(7976494)
                    composer.Z(1890788296)
                    val factory = W4.d_2.m(backStackEntry, composer)
                    composer.Z(1729797275)
                    val viewModelInstance = W4.l_2.M(
                        NoticeViewModel::class.java,
                        backStackEntry,
                        factory,
                        backStackEntry.defaultViewModelCreationExtras,
                        composer,
                    )
                    composer.t(false)
                    composer.t(false)
                    val viewModel = viewModelInstance as NoticeViewModel
                    val uiState = m0.q_2.w(viewModel.uiState, composer)
                    if ((uiState.value as NoticeUiState).visible) {
                        composer.Z(8223037)
                        val notice = (uiState.value as NoticeUiState).notice
                        composer.Z(5004770)
                        val viewModelChanged = composer.i(viewModel)
                        var onAction = composer.P()
                        val empty = m0.l_2.a
                        // The stored callback is reused. A new BoundCallback is built only when
                        // viewModel changed or the slot still holds the empty value.
                        if (viewModelChanged || onAction === empty) {
                            onAction = BoundCallback(viewModel, 3)
                            composer.l0(onAction)
                        }
                        composer.t(false)
                        composer.Z(5004770)
                        val navController = extra as k2.A_2
                        val navControllerChanged = composer.i(navController)
                        var onDismiss = composer.P()
                        // Same reuse rule as for onAction, keyed on navController instead of
                        // viewModel.
                        if (navControllerChanged || onDismiss === empty) {
                            onDismiss = NavAction(navController, 6)
                            composer.l0(onDismiss)
                        }
                        composer.t(false)
                        @Suppress("UNCHECKED_CAST")
                        NoticeDialog(
                            notice,
                            onAction as (Any?) -> Unit,
                            onDismiss as () -> Unit,
                            null,
                            composer,
                            0,
                        )
                    } else {
                        composer.Z(4547026)
                    }
                    composer.t(false)
                } else {
                    composer.Z(4547026)
                }
                composer.t(false)
            }
        } else if (kind == 2) {
            val composer = p1 as m0.p_2
            val changed = p2 as Int
            if ((changed and 3) == 2 && composer.G()) {
                composer.U()
            } else {
                val sheetState = (extra as m0.M0_2).value as ReconnectSheetState
                composer.Z(5004770)
                val activity = target as CalibratingActivity
                val activityChanged = composer.i(activity)
                var onAbandon = composer.P()
                val empty = m0.l_2.a
                if (activityChanged || onAbandon === empty) {
                    // This is a bound reference to this activity, stored and rebuilt only when the
                    // activity changes.
                    val abandonReference = activity::abandonInstallationCalibrationFromReconnectSheet
                    composer.l0(abandonReference)
                    onAbandon = abandonReference
                }
                composer.t(false)
                composer.Z(5004770)
                val activityChangedAgain = composer.i(activity)
                var onSheetResult = composer.P()
                if (activityChangedAgain || onSheetResult === empty) {
                    onSheetResult = BoundCallback(activity, 6)
                    composer.l0(onSheetResult)
                }
                composer.t(false)
                @Suppress("UNCHECKED_CAST")
                ReconnectSheet(
                    sheetState,
                    onAbandon as () -> Unit,
                    onSheetResult as (Any?) -> Unit,
                    null,
                    composer,
                    0,
                    8,
                )
            }
        } else if (kind == 3) {
            // Emit JS event: window.NovutoBridge.__emit(event, payload)
            val event = p1 as String
            val payloadJs = p2 as String
            // JSON-encoding turns the event name into a valid JS string literal, so a"b becomes
            // "a\"b". The payload is spliced in unchanged and must already be a JS expression.
            val eventJs = Json.encodeToString(String.serializer(), event)
            // If the page has not defined window.NovutoBridge, the && guard turns the call into a
            // no-op instead of a script error.
            val js = "window.NovutoBridge && window.NovutoBridge.__emit($eventJs, $payloadJs)"
            val bridge = target as WebBridge
            // WebView calls belong on the main thread. Off it, the call is posted to the handler
            // in extra. If the reference is cleared by then, nothing is evaluated.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                bridge.webViewRef?.get()?.evaluateJavascript(js, null)
            } else {
                val handler = extra as Handler
                handler.post { bridge.webViewRef?.get()?.evaluateJavascript(js, null) }
            }
        } else if (kind == 4) {
            val composer = p1 as m0.p_2
            if (((p2 as Int) and 3) == 2 && composer.G()) {
                composer.U()
            } else {
                val modifier = androidx.compose.foundation.layout.a_2.i(y0.i.b, 3)
                val verticalAlignment = y0.a_2.j
                composer.Z(693286680)
                val measurePolicy = X.V.a(X.i.a, verticalAlignment, composer)
                composer.Z(-1323940314)
                val compoundKeyHash = composer.P_3
                val localMap = composer.p()
                val nodeFactory = T0.j_2.b
                val content = R0.W_2.i(modifier)
                if (composer.a !is m0.d_2) {
                    m0.q_2.H()
                    throw NullPointerException()
                }
                composer.c0()
                if (composer.O) {
                    composer.o(nodeFactory)
                } else {
                    composer.o0()
                }
                m0.q_2.U(T0.j_2.f, measurePolicy, composer)
                m0.q_2.U(T0.j_2.e, localMap, composer)
                val setCompoundKeyHash = T0.j_2.g
                if (composer.O || composer.P() != compoundKeyHash) {
                    A.e_2.q(compoundKeyHash, composer, compoundKeyHash, setCompoundKeyHash)
                }
                A.e_2.r(0, content, m0.u0_2(composer), composer, 2058660585)
                val rideLabel = M0.c_2.O(2131689824, composer)
                val axis = target as SwipeAxis
                // Each chip is active only when axis equals its own SwipeAxis value, so at most
                // one is active.
                val isRideActive = axis == SwipeAxis.RIDE
                composer.Z(5004770)
                val onSelect = extra as Function1<*, *>
                val onSelectChanged = composer.g(onSelect)
                var onRideClick = composer.P()
                val empty = m0.l_2.a
                if (onSelectChanged || onRideClick === empty) {
                    // The RIDE chip passes 4 and the DATA chip passes 5. Each callback is rebuilt
                    // only when onSelect changes.
                    onRideClick = ChoiceAction(4, onSelect)
                    composer.l0(onRideClick)
                }
                composer.t(false)
                @Suppress("UNCHECKED_CAST")
                ToggleChip(rideLabel, isRideActive, onRideClick as () -> Unit, composer, 0)
                val dataLabel = M0.c_2.O(2131689823, composer)
                val isDataActive = axis == SwipeAxis.DATA
                composer.Z(5004770)
                val onSelectChangedAgain = composer.g(onSelect)
                var onDataClick = composer.P()
                if (onSelectChangedAgain || onDataClick === empty) {
                    onDataClick = ChoiceAction(5, onSelect)
                    composer.l0(onDataClick)
                }
                composer.t(false)
                @Suppress("UNCHECKED_CAST")
                ToggleChip(dataLabel, isDataActive, onDataClick as () -> Unit, composer, 0)
                A.e_2.v(composer, false, true, false, false)
            }
        } else {
            // Any kind other than 0 to 4 lands here. p1 is ignored, and the drag deltas accumulate
            // in the captured refs: (3, -2) then (1, 5) leave x = 4 and y = 3.
            val dragAmount = p2 as Offset
            val x = target as Ref.FloatRef
            x.element += dragAmount.x
            val y = extra as Ref.FloatRef
            y.element += dragAmount.y
        }
        return Unit
    }
}
