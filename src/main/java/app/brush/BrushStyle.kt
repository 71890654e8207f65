/*
 * Holds a brush value and an alpha behind the BrushSource properties; colorValue always returns
 * r_2.g.
 */
package app.brush

import E0.F_2
import E0.n_2
import E0.r_2

data class BrushStyle(
    val value: F_2,
    override val alpha: Float,
) : BrushSource {
    override val colorValue: Long
        get() {
            val h = r_2.h
            return r_2.g
        }

    override val brush: n_2
        get() = value
}
