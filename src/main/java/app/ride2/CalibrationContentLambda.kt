package app.ride2

import app.calibration.ActivityCallbackLambda
import app.compose.endNode
import app.compose.startContent
import app.compose.updateCompositeKeyHash
import app.ride5.RideDashboardViewModel
import app.ride5.RidingDashboardState
import app.dialog.BleDialog
import app.dialog.BleStatus
import app.posture.PostureResultEffect
import app.posture.PostureStartEffect
import app.ride.ui.IconLabel
import app.ride.ui.accentColor
import app.ride.ui.mutedColor
import app.ride6.FreeRideSnapshot
import app.ride6.FreeRideUiState
import app.ride6.MetricCard
import app.ride6.RideViewModel
import app.ride6.formatCalories
import app.ride6.formatDistance
import app.ride6.handleColor
import app.theme.mediumTextSize
import app.theme.numberFontFamily
import app.theme.smallTextSize
import app.widgets.BoxSpacer
import com.valvivio.novuto.ble.CalibratingActivity
import com.valvivio.novuto.calibration.PostureCalibrationActivity
import kotlin.jvm.internal.Ref
import posture.calibration.CalibrationContent
import posture.calibration.CalibrationViewModel
import posture.calibration.PostureState

/**
 * Shared two-argument lambda body; the behaviour is selected by [switchId].
 */
class CalibrationContentLambda(
    val capturedArg: Any?,
    val switchId: Int,
) : f4.e_2 {
    /**
     * switchId fixes the runtime types of p1, p2 and capturedArg. A wrong pairing fails with
     * ClassCastException at the first cast. Cases 0 and 4 return a computed value; every other
     * case returns out.
     */
    override operator fun invoke(p1: Any?, p2: Any?): Any? {
        val modifier = y0.i.b
        val out: Any? = R3.v_2.a
        when (switchId) {
            0 -> {
                // p1 must be a Double and p2 a Long. The blocking result must be a Number, and it
                // is narrowed to Float.
                val timeMs = p1 as Double
                val dtMs = p2 as Long
                val body = LocationState(
                    capturedArg as RideSampleProcessor,
                    timeMs,
                    dtMs,
                    null
                )
                // Runs the suspend body to completion on the calling thread
                return (q4.z_2.A(V3.i.a, body) as Number).toFloat()
            }
            1 -> {
                val c = p1 as m0.p_2
                val flags = p2 as Int
                if ((flags and 3) == 2 && c.G()) {
                    c.U()
                } else {
                    val f = 6f
                    val mod = androidx.compose.foundation.layout.a_2.j(modifier, 8f, f)
                    val verticalAlignment = y0.a_2.j
                    val arrangement = X.f_2(f)
                    c.Z(693286680)
                    val rowPolicy = X.V.a(arrangement, verticalAlignment, c)
                    c.Z(-1323940314)
                    val keyHash = c.P_3
                    val localMap = c.p()
                    val constructor = T0.j_2.b
                    val content = R0.W_2.i(mod)
                    val validApplier = c.a is m0.d_2
                    // Computed once and reused for the nested box, so both nodes are checked
                    // against the same applier.
                    if (!validApplier) {
                        m0.q_2.H()
                    }
                    c.c0()
                    if (c.O) {
                        c.o(constructor)
                    } else {
                        c.o0()
                    }
                    val setPolicy = T0.j_2.f
                    m0.q_2.U(setPolicy, rowPolicy, c)
                    val setLocals = T0.j_2.e
                    m0.q_2.U(setLocals, localMap, c)
                    val setHash = T0.j_2.g
                    if (c.O || c.P() != keyHash) {
                        updateCompositeKeyHash(keyHash, c, keyHash, setHash)
                    }
                    startContent(0, content, m0.u0_2(c), c, 2058660585)
                    val boxMod = androidx.compose.foundation.layout.c_2.k(modifier, 28f)
                    c.Z(733328855)
                    val boxPolicy = X.o_2.c(y0.a_2.a, false, c)
                    c.Z(-1323940314)
                    val boxKeyHash = c.P_3
                    val boxLocals = c.p()
                    val boxContent = R0.W_2.i(boxMod)
                    if (!validApplier) {
                        m0.q_2.H()
                    }
                    c.c0()
                    if (c.O) {
                        c.o(constructor)
                    } else {
                        c.o0()
                    }
                    m0.q_2.U(setPolicy, boxPolicy, c)
                    m0.q_2.U(setLocals, boxLocals, c)
                    if (c.O || c.P() != boxKeyHash) {
                        updateCompositeKeyHash(boxKeyHash, c, boxKeyHash, setHash)
                    }
                    startContent(0, boxContent, m0.u0_2(c), c, 2058660585)
                    val boxScope = androidx.compose.foundation.layout.b_2.a
                    y.c_2.F(
                        C.j_2.x(2131165420, c), M0.c_2.O(2131689783, c),
                        boxScope.a(androidx.compose.foundation.layout.c_2.k(modifier, 24f), y0.a_2.e), null, null, 0.0f,
                        null, c, 0, 120
                    )
                    // The same connected flag drives both the badge and the status text below, so
                    // exactly one of the two is visible.
                    val status = capturedArg as BleStatus
                    if (!status.connected) {
                        // Flashing warning badge while disconnected
                        c.Z(-213475895)
                        // Alpha runs between 1.0 and 0.15 and is only created while disconnected.
                        val alpha = S.e_2.c(
                            S.e_2.k("bleWarningFlash", c, 0), 1.0f, 0.15f,
                            S.e_2.j(S.e_2.m(500, 0, null, 6), 2, 4), "bleWarningAlpha", c, 29112, 0
                        )
                        y.c_2.F(
                            C.j_2.x(2131165421, c), null,
                            a.a_2.c(
                                boxScope.a(androidx.compose.foundation.layout.c_2.k(modifier, 12f), y0.a_2.h),
                                (alpha.d.getValue() as Number).toFloat()
                            ), null, null, 0.0f, null, c, 48, 120
                        )
                    } else {
                        // The connected branch calls c.Z with a different key and emits nothing.
                        // Either branch still pairs with the c.t(false) below.
                        c.Z(-217174908)
                    }
                    c.t(false)
                    endNode(c, false, true, false, false)
                    // The text appears only while connected, the opposite of the warning badge.
                    if (status.connected) {
                        c.Z(-1001065140)
                        k0.G0_2.b(
                            M0.c_2.O(2131689782, c), null, E0.n_2.c(4282340731L), smallTextSize, null, g1.z_2.h,
                            null, 0L, null, null, 0L, 0, false, 1, 0, null, null, c, 196992, 3072, 122834
                        )
                    } else {
                        c.Z(-1005706646)
                    }
                    c.t(false)
                    endNode(c, false, true, false, false)
                }
                return out
            }
            2 -> {
                val c = p1 as m0.p_2
                val flags = p2 as Int
                if ((flags and 3) == 2 && c.G()) {
                    c.U()
                } else {
                    val ref = capturedArg as CalibratingActivity
                    val state = m0.q_2.w(ref.calibratingViewModel().uiState, c)
                    k0.A_2.f(null, null, null, u0.f_2.b(c, 1824156081, CalibratingScreenLambda(2, ref, state)), c, 3072, 7)
                }
                return out
            }
            3 -> {
                // PostureCalibrationActivity's content: written as a composable in
                // com.valvivio.novuto.calibration.CalibrationContentLambda, which the activity uses.
                val c = p1 as m0.p_2
                val flags = p2 as Int
                if ((flags and 3) == 2 && c.G()) {
                    c.U()
                } else {
                    val ref = capturedArg as PostureCalibrationActivity
                    val sessionState = m0.q_2.w((ref.calibrationViewModelLazy.getValue() as CalibrationViewModel).uiState, c)
                    val controllerLazy = ref.sessionControllerLazy
                    val controller = m0.q_2.w(
                        (controllerLazy.getValue() as RideSessionController).dialogController.dialogState, c
                    )
                    c.Z(1849434622)
                    // The flag is created once with the value false and stored. Later passes get
                    // the same object back as long as the slot does not hold the empty marker.
                    var flushSlot = c.P()
                    val empty = m0.l_2.a
                    if (flushSlot === empty) {
                        flushSlot = m0.q_2.M(false, m0.O_2.e)
                        c.l0(flushSlot)
                    }
                    val shouldFlush = flushSlot as m0.T_2
                    c.t(false)
                    c.Z(5004770)
                    val effectKey = c.i(ref)
                    var endpoint = c.P()
                    // PostureStartEffect is rebuilt only when c.i(ref) returns true or the slot is
                    // still empty. It is passed together with out.
                    if (effectKey || endpoint === empty) {
                        endpoint = PostureStartEffect(ref, null)
                        c.l0(endpoint)
                    }
                    val nextEndpoint = endpoint as f4.e_2
                    c.t(false)
                    m0.q_2.d(nextEndpoint, out, c)
                    val pointsFlushCallback = (sessionState.getValue() as PostureState).calibrationResult
                    c.Z(-1746271574)
                    // Kotlin's `or` on booleans does not short-circuit, so c.g and c.i both run on
                    // every pass even when the first returns true.
                    val resultChanged = c.g(sessionState) or c.i(ref)
                    var resultSlot = c.P()
                    if (resultChanged || resultSlot === empty) {
                        // The effect captures sessionState and shouldFlush. It is rebuilt only
                        // when one of the checks above reports a change or the slot still holds
                        // the empty marker; otherwise the stored instance is reused.
                        resultSlot = PostureResultEffect(ref, sessionState, shouldFlush, null)
                        c.l0(resultSlot)
                    }
                    val resultEffect = resultSlot as f4.e_2
                    c.t(false)
                    m0.q_2.d(resultEffect, pointsFlushCallback, c)
                    c.Z(733328855)
                    val boxPolicy = X.o_2.c(y0.a_2.a, false, c)
                    c.Z(-1323940314)
                    val keyHash = c.P_3
                    val localMap = c.p()
                    val constructor = T0.j_2.b
                    val content = R0.W_2.i(modifier)
                    if (c.a !is m0.d_2) {
                        m0.q_2.H()
                    }
                    c.c0()
                    if (c.O) {
                        c.o(constructor)
                    } else {
                        c.o0()
                    }
                    m0.q_2.U(T0.j_2.f, boxPolicy, c)
                    m0.q_2.U(T0.j_2.e, localMap, c)
                    val setHash = T0.j_2.g
                    if (c.O || c.P() != keyHash) {
                        updateCompositeKeyHash(keyHash, c, keyHash, setHash)
                    }
                    startContent(0, content, m0.u0_2(c), c, 2058660585)
                    // The dialog is emitted after the calibration content inside the same box,
                    // before endNode closes it.
                    CalibrationContent((sessionState.getValue() as PostureState).screenState, c, 0)
                    val dialogState = controller.getValue() as BleDialogState
                    val sessionController = controllerLazy.getValue() as RideSessionController
                    c.Z(5004770)
                    val dialogController = sessionController.dialogController
                    val dialogChanged = c.i(dialogController)
                    var dismissSlot = c.P()
                    if (dialogChanged || dismissSlot === empty) {
                        // The bound reference is cached, so BleDialog receives the same onDismiss
                        // object until c.i reports that dialogController changed.
                        dismissSlot = dialogController::dismissByUser
                        c.l0(dismissSlot)
                    }
                    val onDismiss = dismissSlot as f4.a_2
                    c.t(false)
                    c.Z(5004770)
                    val activityChanged = c.i(ref)
                    var actionSlot = c.P()
                    if (activityChanged || actionSlot === empty) {
                        // Rebuilt only when c.i(ref) returns true or the slot is empty. The fixed
                        // argument 9 is passed every time.
                        actionSlot = ActivityCallbackLambda(ref, 9)
                        c.l0(actionSlot)
                    }
                    val onAction = actionSlot as f4.c_2
                    c.t(false)
                    BleDialog(dialogState, onDismiss, onAction, null, c, 0, 8)
                    endNode(c, false, true, false, false)
                }
                return out
            }
            4 -> {
                // Folds over the elements of a coroutine context. count starts as p1, and the
                // value returned here is what the next element receives as p1.
                var count = p1 as Int
                val element = p2 as V3.f_2
                val key = element.getKey()
                // Each element is looked up in capturedArg's map under its own key. A key missing
                // from the map yields null.
                val collectElement = (capturedArg as u4.A_2).b.get(key)
                // The job key is compared by identity and handled apart from every other key. The
                // emitting job may be a descendant of the collector's job rather than the same
                // object.
                if (key === q4.u_2.b) {
                    val collectJob = collectElement as q4.c0?
                    var emissionJob = element as q4.c0?
                    // Walk up through scope coroutines until the collector's job is reached
                    while (true) {
                        // A null job ends the walk. If collectJob is also null, the check below
                        // passes and count is left unchanged.
                        if (emissionJob == null) {
                            break
                        }
                        // The walk stops at the collector's job or at the first job that is not a
                        // v4.r_2. Only jobs of that type are climbed through.
                        if (emissionJob === collectJob || emissionJob !is v4.r_2) {
                            break
                        }
                        val parentHandle = q4.j0_2.b.get(emissionJob) as q4.l_2?
                        if (parentHandle != null) {
                            emissionJob = parentHandle.getParent()
                            continue
                        }
                        // A missing parent handle ends the chain with null. The check below then
                        // throws unless collectJob is also null.
                        emissionJob = null
                    }
                    // Ending anywhere other than collectJob means the emission came from outside
                    // the collector's coroutine, and this throws with the message below.
                    if (emissionJob !== collectJob) {
                        throw IllegalStateException(
                            "Flow invariant is violated:\n\t\tEmission from another coroutine is detected.\n\t\tChild of " +
                                emissionJob + ", expected child of " + collectJob +
                                ".\n\t\tFlowCollector is not thread-safe and concurrent emissions are prohibited.\n\t\tTo mitigate this restriction please use 'channelFlow' builder instead of 'flow'"
                        )
                    }
                    if (collectJob != null) {
                        count++
                    }
                } else if (element !== collectElement) {
                    // Any other element that differs by identity poisons the result. Int.MIN_VALUE
                    // stays far below zero through later increments. Example: from 0, three
                    // matching elements give 3, while one mismatch followed by two matches gives
                    // Int.MIN_VALUE + 2.
                    count = Int.MIN_VALUE
                } else {
                    count++
                }
                return count
            }
            5 -> {
                val locationChangedMs = p1 as Int
                val isPointVisible = p2 as Int
                val vm = capturedArg as RideDashboardViewModel
                val expectedRev = vm.uiState
                // Every pass copies from a fresh read, and only the two fields passed in change.
                // The loop returns only once expectedRev.h accepts the (read, copy) pair. While h
                // returns false it keeps retrying with no limit.
                while (true) {
                    val currentRev = expectedRev.getValue()
                    val nextRev = (currentRev as RidingDashboardState).copy(
                        locationChangedMs = locationChangedMs,
                        isPointVisible = isPointVisible
                    )
                    if (expectedRev.h(currentRev, nextRev)) return out
                }
            }
            6 -> {
                val c = p1 as m0.p_2
                val flags = p2 as Int
                if ((flags and 3) == 2 && c.G()) {
                    c.U()
                } else {
                    val columnMod = androidx.compose.foundation.layout.a_2.j(
                        androidx.compose.foundation.layout.c_2.c, 10f, 6f
                    )
                    val arrangement = X.i.e
                    c.Z(-483455358)
                    val columnPolicy = X.u_2.a(arrangement, y0.a_2.l, c)
                    c.Z(-1323940314)
                    val keyHash = c.P_3
                    val localMap = c.p()
                    val constructor = T0.j_2.b
                    val content = R0.W_2.i(columnMod)
                    val validApplier = c.a is m0.d_2
                    if (!validApplier) {
                        m0.q_2.H()
                    }
                    c.c0()
                    if (c.O) {
                        c.o(constructor)
                    } else {
                        c.o0()
                    }
                    val setPolicy = T0.j_2.f
                    m0.q_2.U(setPolicy, columnPolicy, c)
                    val setLocals = T0.j_2.e
                    m0.q_2.U(setLocals, localMap, c)
                    val setHash = T0.j_2.g
                    if (c.O || c.P() != keyHash) {
                        updateCompositeKeyHash(keyHash, c, keyHash, setHash)
                    }
                    startContent(0, content, m0.u0_2(c), c, 2058660585)
                    val timer = M0.c_2.O(2131689786, c)
                    val distanceByMeters = mediumTextSize
                    val fontWeight = g1.z_2.h
                    val valueColor = accentColor
                    IconLabel(timer, 2131165423, valueColor, distanceByMeters, null, fontWeight, c, 196992, 16)
                    val alignment = y0.a_2.k
                    val spacing = 2f
                    val rowMod = androidx.compose.foundation.layout.a_2.m(modifier, 0.0f, spacing, 0.0f, 0.0f, 13)
                    c.Z(693286680)
                    val rowPolicy = X.V.a(X.i.a, alignment, c)
                    c.Z(-1323940314)
                    val rowKeyHash = c.P_3
                    val rowLocals = c.p()
                    val rowContent = R0.W_2.i(rowMod)
                    if (!validApplier) {
                        m0.q_2.H()
                    }
                    c.c0()
                    if (c.O) {
                        c.o(constructor)
                    } else {
                        c.o0()
                    }
                    m0.q_2.U(setPolicy, rowPolicy, c)
                    m0.q_2.U(setLocals, rowLocals, c)
                    if (c.O || c.P() != rowKeyHash) {
                        updateCompositeKeyHash(rowKeyHash, c, rowKeyHash, setHash)
                    }
                    startContent(0, rowContent, m0.u0_2(c), c, 2058660585)
                    // A null bpm renders "--", and 72 renders "72".
                    val bpm = capturedArg as Int?
                    val bpmText = bpm?.toString() ?: "--"
                    k0.G0_2.b(
                        bpmText, null, valueColor, h4.a_2.z(22), null, g1.z_2.i, numberFontFamily, 0L, null, null, 0L, 0,
                        false, 1, 0, null, null, c, 200064, 3072, 122770
                    )
                    val unit = M0.c_2.O(2131689787, c)
                    val unitSize = smallTextSize
                    k0.G0_2.b(
                        unit, androidx.compose.foundation.layout.a_2.m(modifier, spacing, 0.0f, 0.0f, spacing, 6),
                        mutedColor, unitSize, null, null, null, 0L, null, null, 0L, 0, false, 1, 0, null, null, c,
                        384, 3072, 122864
                    )
                    endNode(c, false, true, false, false)
                    endNode(c, false, true, false, false)
                }
                return out
            }
            7 -> {
                val c = p1 as m0.p_2
                val flags = p2 as Int
                if ((flags and 3) == 2 && c.G()) {
                    c.U()
                } else {
                    val alignment = y0.a_2.m
                    val columnMod = androidx.compose.foundation.layout.a_2.m(modifier, 0.0f, 10f, 0.0f, 16f, 5)
                    c.Z(-483455358)
                    val columnPolicy = X.u_2.a(X.i.c, alignment, c)
                    c.Z(-1323940314)
                    val keyHash = c.P_3
                    val localMap = c.p()
                    val constructor = T0.j_2.b
                    val content = R0.W_2.i(columnMod)
                    val validApplier = c.a is m0.d_2
                    if (!validApplier) {
                        m0.q_2.H()
                    }
                    c.c0()
                    if (c.O) {
                        c.o(constructor)
                    } else {
                        c.o0()
                    }
                    val setPolicy = T0.j_2.f
                    m0.q_2.U(setPolicy, columnPolicy, c)
                    val setLocals = T0.j_2.e
                    m0.q_2.U(setLocals, localMap, c)
                    val setHash = T0.j_2.g
                    if (c.O || c.P() != keyHash) {
                        updateCompositeKeyHash(keyHash, c, keyHash, setHash)
                    }
                    startContent(0, content, m0.u0_2(c), c, 2058660585)
                    val handleMod = androidx.compose.foundation.layout.c_2.g(
                        androidx.compose.foundation.layout.c_2.m(modifier, 40f), 4f
                    )
                    val handleShape = d0.e_2.a
                    BoxSpacer(c, androidx.compose.foundation.a_2.b(handleMod, handleColor, handleShape))
                    val fillMod = androidx.compose.foundation.layout.c_2.e(modifier, 1.0f)
                    val horizontal = 18f
                    val rowMod = androidx.compose.foundation.layout.a_2.m(fillMod, horizontal, 12f, horizontal, 0.0f, 8)
                    val arrangement = X.i.g
                    c.Z(693286680)
                    val rowPolicy = X.V.a(arrangement, y0.a_2.i, c)
                    c.Z(-1323940314)
                    val rowKeyHash = c.P_3
                    val rowLocals = c.p()
                    val rowContent = R0.W_2.i(rowMod)
                    if (!validApplier) {
                        m0.q_2.H()
                    }
                    c.c0()
                    if (c.O) {
                        c.o(constructor)
                    } else {
                        c.o0()
                    }
                    m0.q_2.U(setPolicy, rowPolicy, c)
                    m0.q_2.U(setLocals, rowLocals, c)
                    if (c.O || c.P() != rowKeyHash) {
                        updateCompositeKeyHash(rowKeyHash, c, rowKeyHash, setHash)
                    }
                    startContent(0, rowContent, m0.u0_2(c), c, 2058660585)
                    val state = capturedArg as FreeRideSnapshot
                    MetricCard(formatCalories(state.calories), M0.c_2.O(2131689812, c), c, 0)
                    // String.format with no locale uses the default locale. For example, 23.46
                    // gives "23.5", or "23,5" where the comma is the decimal separator.
                    MetricCard(String.format("%.1f", state.maxSpeed), M0.c_2.O(2131689814, c), c, 0)
                    MetricCard(formatDistance(state.distance, true), M0.c_2.O(2131689813, c), c, 0)
                    endNode(c, false, true, false, false)
                    endNode(c, false, true, false, false)
                }
                return out
            }
            8 -> {
                val delta = p2 as Float
                val sum = capturedArg as Ref.FloatRef
                // p1 is ignored, and each p2 is added into the captured FloatRef, so the sum is
                // visible to whoever holds the ref. Example: deltas 0.5 and 1.25 raise element by
                // 1.75.
                sum.element += delta
                return out
            }
            else -> {
                val timerTicks = p1 as Int
                val distanceMeters = p2 as Int
                val vm = capturedArg as RideViewModel
                val expectedRev = vm.uiState
                // Same retry pattern as case 5. Only timerTicks and distanceMeters change, and
                // every other field comes from the latest read.
                while (true) {
                    val currentRev = expectedRev.getValue()
                    val nextRev = (currentRev as FreeRideUiState).copy(
                        timerTicks = timerTicks,
                        distanceMeters = distanceMeters
                    )
                    if (expectedRev.h(currentRev, nextRev)) return out
                }
            }
        }
    }
}
