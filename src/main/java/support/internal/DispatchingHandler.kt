/*
 * Bundles several unrelated single-method behaviours in one class, and every method switches on
 * the integer kind fixed at construction. c returns a fixed log text, and b applies one of two
 * piecewise power curves or passes the value through. a pads a view from window insets, and s
 * answers a surface request with a Surface over a detached SurfaceTexture. resolveSelection builds
 * or updates a selection value from its params. kind is the only field, and no method changes it.
 */
package support.internal

import A.O_2
import F0.h_2
import F2.G_2
import K1.r0_2
import K1.s_2
import W4.d_2
import android.graphics.SurfaceTexture
import android.view.Surface
import android.view.View
import androidx.datastore.preferences.protobuf.j_2
import b1.v_2
import com.valvivio.novuto.ble.QrScanActivity
import app.state.l_2
import app.state.m_2
import app.state.n_2
import no.nordicsemi.android.ble.o_2
import y.T_2
import y.c0

class DispatchingHandler(val kind: Int) : T_2, h_2, s_2, o_2 {

    /**
     * Kinds 11 to 22 are matched explicitly. Any other kind, including 1 to 10, yields the
     * beginReliableWrite line.
     */
    override fun c(): String {
        return when (kind) {
            11 -> "gatt.writeDescriptor(00002902-0000-1000-8000-00805f9b34fb, value=0x02-00)"
            12 -> "descriptor.setValue(0x02-00)"
            13 -> "gatt.writeDescriptor(00002902-0000-1000-8000-00805f9b34fb)"
            14 -> "Executing reliable write..."
            15 -> "gatt.executeReliableWrite()"
            16 -> "Aborting reliable write..."
            17 -> "gatt.abortReliableWrite()"
            18 -> "gatt.writeDescriptor(00002902-0000-1000-8000-00805f9b34fb, value=0x01-00)"
            19 -> "descriptor.setValue(0x01-00)"
            20 -> "gatt.writeDescriptor(00002902-0000-1000-8000-00805f9b34fb, value=0x00-00)"
            21 -> "descriptor.setValue(0x00-00)"
            22 -> "Beginning reliable write..."
            else -> "gatt.beginReliableWrite()"
        }
    }

    /**
     * Both curves work on the magnitude and copy the sign of value back onto the result. Any kind
     * other than 1 or 2 returns value unchanged.
     */
    override fun b(value: Double): Double {
        when (kind) {
            1 -> {
                var absV = if (value < 0.0) -value else value
                val divisor: Double
                // For kind 1, magnitudes from the threshold up are raised to a power, then shifted
                // and scaled. Below the threshold the magnitude is only divided, e.g. 0.001 gives
                // 0.001 / 0.0774 ≈ 0.0129.
                if (absV >= 0.0031308049535603718) {
                    absV = Math.pow(absV, 0.4166666666666667) - 0.05213270142180095
                    divisor = 0.9478672985781991
                } else {
                    divisor = 0.07739938080495357
                }
                return Math.copySign(absV / divisor, value)
            }
            2 -> {
                val absV = if (value < 0.0) -value else value
                // For kind 2, magnitudes from 0.04045 up are scaled and shifted, then raised to
                // 2.4. Below that they are multiplied. For example, -0.5 gives -(0.5261^2.4) ≈
                // -0.214.
                return Math.copySign(
                    if (absV >= 0.04045) Math.pow(0.9478672985781991 * absV + 0.05213270142180095, 2.4)
                    else absV * 0.07739938080495357,
                    value
                )
            }
            else -> return value
        }
    }

    /**
     * The view is padded with the a, b and c values of the inset set from f(7). Kind 4 also uses d
     * for the bottom; every other kind sets the bottom padding to 0. Both branches return the
     * insets unchanged.
     */
    override fun a(view: View, windowInsets: r0_2): r0_2 {
        if (kind != 4) {
            val imeStatusBar = QrScanActivity.initialValue
            val systemBars = windowInsets.a.f(7)
            view.setPadding(systemBars.a, systemBars.b, systemBars.c, 0)
            return windowInsets
        }
        val systemBars2 = windowInsets.a.f(7)
        view.setPadding(systemBars2.a, systemBars2.b, systemBars2.c, systemBars2.d)
        return windowInsets
    }

    /**
     * Creates a SurfaceTexture on texture name 0 and sizes its buffer to the resolution in b, then
     * detaches it from the GL context. A Surface over it goes to surfaceRequest.a together with
     * G_2.p() and a SurfaceReleaser built from both objects.
     */
    override fun s(surfaceRequest: c0) {
        val surfaceTexture = SurfaceTexture(0)
        val resolution = surfaceRequest.b
        surfaceTexture.setDefaultBufferSize(resolution.width, resolution.height)
        surfaceTexture.detachFromGLContext()
        val surface = Surface(surfaceTexture)
        surfaceRequest.a(surface, G_2.p(), SurfaceReleaser(0, surface, surfaceTexture))
    }

    /**
     * Kind 6 builds the value from layout.a applied to layout's b and c, with the flag set when
     * f() is 1. Kinds 7 and 8 delegate to d_2.g with n_2.c or n_2.b. Other kinds update one handle
     * of the previous selection held in params.c.
     */
    fun resolveSelection(params: O_2): m_2? {
        when (kind) {
            6 -> {
                val layout = params.d as j_2
                return m_2(layout.a(layout.b), layout.a(layout.c), layout.f() == 1)
            }
            7 -> return d_2.g(params, n_2.c)
            8 -> return d_2.g(params, n_2.b)
            else -> {
                var selection = params.c as m_2?
                if (selection == null) {
                    selection = d_2.g(params, n_2.c)
                } else {
                    val layout = params.d as j_2
                    val isStartHandleUpdated = params.b
                    var replacedPoint = selection.b
                    val previousStart = selection.a
                    val updatedHandlePoint: l_2
                    val startHandlePoint: l_2
                    val endHandlePoint: l_2
                    // When params.b is set, the start is recomputed from its old point and the end
                    // is kept. replacedPoint then switches to the old start, so the check below
                    // always compares the moved handle with its own previous point.
                    if (isStartHandleUpdated) {
                        updatedHandlePoint = d_2.h(params, layout, previousStart)
                        startHandlePoint = updatedHandlePoint
                        endHandlePoint = replacedPoint
                        replacedPoint = previousStart
                    } else {
                        updatedHandlePoint = d_2.h(params, layout, replacedPoint)
                        startHandlePoint = previousStart
                        endHandlePoint = updatedHandlePoint
                    }
                    // If the moved handle did not change, the previous selection is returned as it
                    // was.
                    if (updatedHandlePoint != replacedPoint) {
                        // The flag is true when f() is 1, or when f() is 3 and the start's b is
                        // greater than the end's b.
                        val isReversed = layout.f() == 1 ||
                            layout.f() == 3 && startHandlePoint.b > endHandlePoint.b
                        selection = m_2(startHandlePoint, endHandlePoint, isReversed)
                        val baseState = params.d as j_2
                        val candidateBound = selection.a
                        val otherBound = selection.b
                        // Some selections are returned as built: bounds with the same c but
                        // different b, or bounds with different c where the bound picked by the
                        // flag is not at 0 or the other is not at the text length. Everything else
                        // falls through to the adjustment below.
                        if (candidateBound.c == otherBound.c) {
                            if (candidateBound.b != otherBound.b) {
                                return selection
                            }
                        } else {
                            val crossed = selection.c
                            if ((if (crossed) candidateBound else otherBound).b != 0) {
                                return selection
                            }
                            val visibleBound = if (crossed) otherBound else candidateBound
                            if ((baseState.e as v_2).a.a.a.length != visibleBound.b) {
                                return selection
                            }
                        }
                        val combined = (baseState.e as v_2).a.a.a
                        val prevRange = params.c as m_2?
                        if (prevRange != null && combined.length != 0) {
                            val text = (baseState.e as v_2).a.a.a
                            val length = text.length
                            var prevReversed = false
                            val isStart = params.b
                            val outsideIndex = baseState.b
                            // At index 0, n supplies the boundary: it goes into the start argument
                            // with flag true when isStart, otherwise into the end argument with
                            // flag false. At the text length, q is used and the flags are swapped.
                            if (outsideIndex == 0) {
                                val prefix = e0.T_2.n(0, text)
                                selection = if (isStart) {
                                    m_2.a(selection, d_2.j(selection.a, baseState, prefix), null, true, 2)
                                } else {
                                    m_2.a(selection, null, d_2.j(selection.b, baseState, prefix), false, 1)
                                }
                            } else if (outsideIndex == length) {
                                val suffix = e0.T_2.q(length, text)
                                selection = if (isStart) {
                                    m_2.a(selection, d_2.j(selection.a, baseState, suffix), null, false, 2)
                                } else {
                                    m_2.a(selection, null, d_2.j(selection.b, baseState, suffix), true, 1)
                                }
                            } else {
                                if (prevRange.c) {
                                    prevReversed = true
                                }
                                // In the middle, q is used when exactly one of isStart and the
                                // previous range's flag is set, and n otherwise. For example,
                                // moving the start of a previously reversed selection uses n.
                                val boundary = if (isStart xor prevReversed) {
                                    e0.T_2.q(outsideIndex, text)
                                } else {
                                    e0.T_2.n(outsideIndex, text)
                                }
                                selection = if (isStart) {
                                    m_2.a(selection, d_2.j(selection.a, baseState, boundary), null, prevReversed, 2)
                                } else {
                                    m_2.a(selection, null, d_2.j(selection.b, baseState, boundary), prevReversed, 1)
                                }
                            }
                        }
                    }
                }
                return selection
            }
        }
    }
}
