/*
 * Text span that forces the default typeface at normal weight and turns off fake bold. It applies
 * the same change when measuring and when drawing, so the text inside it renders regular even
 * within bold text.
 */
package auth.login

import android.graphics.Typeface
import android.text.TextPaint
import android.text.style.MetricAffectingSpan

class NoBoldSpan : MetricAffectingSpan() {
    override fun updateDrawState(paint: TextPaint) {
        paint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
        paint.isFakeBoldText = false
    }

    /**
     * Measuring with the same paint settings keeps the layout width in line with the drawn
     * non-bold glyphs.
     */
    override fun updateMeasureState(paint: TextPaint) {
        paint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
        paint.isFakeBoldText = false
    }
}
