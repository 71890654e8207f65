/*
 * Measures and draws a painter. computeConstraints turns the incoming constraints into fixed ones:
 * it takes the painter's c() size, fills any undefined axis from the constraints and, when sizing
 * to intrinsics, scales the result with contentScale. The measure method a places the child under
 * those constraints. The four intrinsic-size methods either delegate to the child or return the
 * larger of the child's answer and the computed size. The draw method f scales the painter's size
 * into the scope size and aligns it. It then pushes alpha and colorFilter to the painter only when
 * they changed, draws within temporary offsets that it undoes afterwards, and finally calls
 * scope.a().
 */
package ui.painter

import A.r_2
import D0.f_2
import E0.j_2
import H0.b_2
import N2.s_2
import R0.F_2
import R0.H_2
import R0.I_2
import R0.J_2
import R0.W_2
import R0.m_2
import S3.D_2
import T0.G_2
import T0.o_2
import T0.y_2
import app.support.SharedUtils
import kotlin.math.max
import kotlin.math.roundToInt
import app.ble.rules.d_2
import app.ble.rules.k_2

internal class PainterModifier : k_2(), y_2, o_2 {
    lateinit var painter: b_2
    var sizeToIntrinsics = false

    lateinit var alignment: d_2

    lateinit var contentScale: J_2

    var alpha: Float = 0f

    var colorFilter: j_2? = null

    /**
     * This is true only when sizeToIntrinsics is set and painter.c() differs from f_2.c.
     */
    private fun hasIntrinsicSize(): Boolean = sizeToIntrinsics && painter.c() != f_2.c

    private fun computeConstraints(conds: Long): Long {
        val fixedWidth = n1.a_2.d(conds) && n1.a_2.c(conds)
        val fixedHeight = n1.a_2.f(conds) && n1.a_2.e(conds)
        // If the height is fixed, or the width is fixed and intrinsic sizing is off, the else
        // branch builds the result from conds alone and ignores the painter.
        if (!(!hasIntrinsicSize() && fixedWidth) && !(fixedHeight)) {
            val intrinsicSize = painter.c()

            // Dimensions the painter does not define are taken from the constraints
            val width = if (hasFiniteWidth(intrinsicSize)) f_2.d(intrinsicSize).roundToInt() else n1.a_2.j(conds)

            val height = if (hasFiniteHeight(intrinsicSize)) f_2.b(intrinsicSize).roundToInt() else n1.a_2.i(conds)

            // Each dimension is passed through D_2.u or D_2.t together with conds before it is
            // packed.
            var scaledSize =
                SharedUtils.packFloats(
                    D_2.u(width, conds).toFloat(),
                    D_2.t(height, conds).toFloat(),
                )

            if (hasIntrinsicSize()) {
                val srcSize =
                    SharedUtils.packFloats(
                        if (!hasFiniteWidth(painter.c())) f_2.d(scaledSize) else f_2.d(painter.c()),
                        if (!hasFiniteHeight(painter.c())) f_2.b(scaledSize) else f_2.b(painter.c()),
                    )
                // If either axis is zero, the size becomes f_2.b and contentScale is not called;
                // otherwise srcSize is combined with contentScale's factor through W_2.k.
                scaledSize =
                    if (f_2.d(scaledSize) == 0.0f || f_2.b(scaledSize) == 0.0f) {
                        f_2.b
                    } else {
                        W_2.k(srcSize, contentScale.a(srcSize, scaledSize))
                    }
            }

            // The result is built from the rounded scaled width and height, each passed through
            // D_2.u or D_2.t with conds.
            return n1.a_2.a(
                D_2.u(f_2.d(scaledSize).roundToInt(), conds),
                0,
                D_2.t(f_2.b(scaledSize).roundToInt(), conds),
                0,
                10,
                conds,
            )
        } else {
            return n1.a_2.a(
                n1.a_2.h(conds),
                0,
                n1.a_2.g(conds),
                0,
                10,
                conds,
            )
        }
    }

    override fun a(
        measureScope: I_2,
        measurable: F_2,
        constraints: Long,
    ): H_2 {
        // The child is measured under the computed constraints and placed with PlacementAction
        // kind 0; the layout takes the placeable's dimensions.
        val placeable = measurable.b(computeConstraints(constraints))
        return measureScope.M(
            placeable.a_4,
            placeable.b,
            emptyMap(),
            PlacementAction(placeable, 0),
        )
    }

    override fun g(
        scope: m_2,
        measurable: F_2,
        size: Int,
    ) = if (!hasIntrinsicSize()) {
        measurable.P(size)
    } else {
        max(
            n1.a_2.j(computeConstraints(D_2.b(0, size, 7))),
            measurable.P(size),
        )
    }

    override fun h(
        scope: m_2,
        measurable: F_2,
        size: Int,
    ) = if (!hasIntrinsicSize()) {
        measurable.Y(size)
    } else {
        max(
            n1.a_2.i(
                computeConstraints(
                    D_2.b(
                        size,
                        0,
                        13,
                    ),
                ),
            ),
            measurable.Y(size),
        )
    }

    override fun i(
        scope: m_2,
        measurable: F_2,
        size: Int,
    ) = if (!hasIntrinsicSize()) {
        measurable.W(size)
    } else {
        max(
            n1.a_2.j(computeConstraints(D_2.b(0, size, 7))),
            measurable.W(size),
        )
    }

    override fun d(
        scope: m_2,
        measurable: F_2,
        size: Int,
    ) = if (!hasIntrinsicSize()) {
        measurable.d(size)
    } else {
        max(
            n1.a_2.i(
                computeConstraints(
                    D_2.b(
                        size,
                        0,
                        13,
                    ),
                ),
            ),
            measurable.d(size),
        )
    }

    override fun f(scope: G_2) {
        // Content Size
        val intrinsicSize: Long =
            SharedUtils.packFloats(
                if (hasFiniteWidth(painter.c())) f_2.d(painter.c()) else f_2.d(scope.a_4.e()),
                if (hasFiniteHeight(painter.c())) f_2.b(painter.c()) else f_2.b(scope.a_4.e()),
            )

        // Only attempt to scale the painter if the requested size is not empty
        val srcSize = if (f_2.d(scope.a_4.e()) != 0.0f && f_2.b(scope.a_4.e()) != 0.0f) {
            // The source size is the intrinsic size combined through W_2.k with contentScale's
            // factor for the scope size.
            W_2.k(intrinsicSize, contentScale.a(intrinsicSize, scope.a_4.e()))
        } else {
            f_2.b
        }

        val dstSize = scope.a_4.e()

        // The alignment receives rounded integer sizes, so a source width of 10.6 counts as 11.
        val alignedPosition =
            alignment.a(
                SharedUtils.packInts(
                    f_2.d(srcSize).roundToInt(),
                    f_2.b(srcSize).roundToInt(),
                ),
                SharedUtils.packInts(
                    f_2.d(dstSize).roundToInt(),
                    f_2.b(dstSize).roundToInt(),
                ),
                scope.getLayoutDirection(),
            )

        // The aligned position keeps x in the high 32 bits and y in the low 32 bits;
        // 0x0000000500000003 gives dx 5 and dy 3.
        val dx = (alignedPosition shr 32).toInt().toFloat()
        val dy = (alignedPosition and 0xFFFFFFFFL).toInt().toFloat()
        ((scope.a_4.b.b as r_2).b as s_2).k()
            .g(dx, dy)

        // Apply alpha, color filter and layout direction to the painter when they changed
        val painter = this.painter
        val alpha = this.alpha
        val colorFilter = this.colorFilter
        // painter.a and painter.b run only when the cached value differs, so repeated draws with
        // unchanged settings do not call them again.
        if (painter.c != alpha) {
            painter.a(alpha)
            painter.c = alpha
        }
        if (painter.b != colorFilter) {
            painter.b(colorFilter)
            painter.b = colorFilter
        }
        val layoutDirection = scope.getLayoutDirection()
        if (painter.d != layoutDirection) {
            painter.d = layoutDirection
        }

        val drawScope = scope.a_4
        // These differences between the scope size and the scaled source go to B, and the same
        // values are negated after drawing.
        val widthDiff = f_2.d(drawScope.e()) - f_2.d(srcSize)
        val heightDiff = f_2.b(drawScope.e()) - f_2.b(srcSize)
        (drawScope.b.b as r_2).B(0.0f, 0.0f, widthDiff, heightDiff)

        // Zero alpha or an empty source skips only the painter call; the offsets below are still
        // undone.
        if (alpha > 0.0f && f_2.d(srcSize) > 0.0f && f_2.b(srcSize) > 0.0f) {
            painter.d(scope)
        }

        (drawScope.b.b as r_2).B(-0.0f, -0.0f, -widthDiff, -heightDiff)
        ((drawScope.b.b as r_2).b as s_2).k().g(-dx, -dy)

        scope.a()
    }

    override fun toString(): String = "PainterModifier(painter=$painter, sizeToIntrinsics=$sizeToIntrinsics, alignment=$alignment, alpha=$alpha, colorFilter=$colorFilter)"

    private companion object {
        /**
         * A size counts as finite on an axis only when it does not equal f_2.c and the component
         * is neither infinite nor NaN; hasFiniteHeight applies the same rule to the height.
         */
        fun hasFiniteWidth(size: Long): Boolean = !(f_2.a(size, f_2.c)) && !f_2.d(size).isInfinite() && !f_2.d(size).isNaN()

        fun hasFiniteHeight(size: Long): Boolean = !(f_2.a(size, f_2.c)) && !f_2.b(size).isInfinite() && !f_2.b(size).isNaN()
    }
}
