/*
 * TextPaint whose style properties apply themselves through setters that skip null and unchanged
 * values, with paintHelper built around this paint.
 */
package app.render

import android.graphics.Paint
import android.text.TextPaint

class StyledTextPaint(density: Float) : TextPaint(Paint.ANTI_ALIAS_FLAG) {
    /**
     * G0.f_2.b passes 0 to paintHelper.o; a G0.g_2 passes 1, copies its values into the helper and
     * strokeMiter, and clears pathEffect.
     */
    var paintStyle: G0.c_2? = null; set(value) {
        if (value == null || field == value) return
        field = value
        if (value == G0.f_2.b) paintHelper.o(0)
        else if (value is G0.g_2) paintHelper.apply {
            value.also { o(1); m(it.b); (this.b as Paint).strokeMiter = it.c; l(it.e); k(it.d); (this.b as Paint).pathEffect = null }
        }
    }

    val paintHelper = E0.e_2(this)
    var decoration: m1.h_2? = m1.h_2.b; set(value) {
        if (value == null) return
        if(field != value) {
            field = value
            // bit 1 marks underline, bit 2 strike-through
            val mask = value.a
            // Mask 3 sets both flags, while mask 2 sets only strike-through.
            isUnderlineText = (mask or 1) == mask
            isStrikeThruText = (mask or 2) == mask
        }
    }
    var shadow: E0.G_2? = E0.G_2.d
        set(value) {
            if (value == null || field == value) return
            field = value
            // setShadowLayer with radius 0 removes the shadow, so a radius of 0 becomes
            // Float.MIN_VALUE to keep a sharp one.
            if (value == E0.G_2.d) clearShadowLayer()
            else setShadowLayer(
                value.c.let { if (it == 0f) Float.MIN_VALUE else it },
                D0.c_2.d(value.b),
                D0.c_2.e(value.b),
                E0.n_2.y(value.a)
            )
        }

    init {
        this.density = density
    }

    fun applyPaint(brush: E0.n_2?, color: Long, alpha: Float) {
        when {
            // A NaN alpha falls back to the paint's own alpha, so 128 gives about 0.502; otherwise
            // alpha is clamped to 0..1. A non-null brush failing this test changes nothing.
            brush is E0.J_2 && brush.b != E0.r_2.g || brush is E0.F_2 && color != D0.f_2.c -> brush?.i(
                if (alpha.isNaN()) ((paintHelper.b as Paint).alpha / 255f) else alpha.coerceIn(0f, 1f),
                color, paintHelper
            )

            brush == null -> paintHelper.j(null)
        }
    }

}
