/*
 * A replacement span that draws nothing and reserves an empty box. getSize records the paint's
 * font metrics and sets width and height to 0. It then copies the metrics into the line's metrics,
 * keeping the ascent at least as tall as the box, and returns the width.
 */
package text.span

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Paint.FontMetricsInt
import android.text.style.ReplacementSpan
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

public class PlaceholderSpan : ReplacementSpan() {

    // Set once getSize() has measured the span
    private var isLaidOut: Boolean = false

    public var width: Int = 0

    public var height: Int = 0

    /**
     * Set by getSize; reading it earlier throws UninitializedPropertyAccessException.
     */
    public lateinit var fontMetrics: FontMetricsInt

    /**
     * Both measured getters throw IllegalStateException until getSize has run once.
     */
    public val measuredHeight: Int
        get() {
            check(isLaidOut) { "PlaceholderSpan is not laid out yet." }
            return height
        }

    public val measuredWidth: Int
        get() {
            check(isLaidOut) { "PlaceholderSpan is not laid out yet." }
            return width
        }

    override fun draw(
        canvas: Canvas,
        text: CharSequence,
        start: Int,
        end: Int,
        x: Float,
        top: Int,
        y: Int,
        bottom: Int,
        paint: Paint,
    ) {
    }

    override fun getSize(
        paint: Paint,
        text: CharSequence?, start: Int, end: Int, fm: FontMetricsInt?,
    ): Int {
        // Set first, so the measured getters used further down do not throw.
        isLaidOut = true
        paint.textSize

        fontMetrics = paint.fontMetricsInt

        // For ascent -20 and descent 5 the height is 25; a height of zero or less throws.
        val fontHeight = fontMetrics.descent - fontMetrics.ascent
        if (fontHeight <= 0) {
            throw IllegalArgumentException("Invalid fontMetrics: line height can not be negative.")
        }

        height = ceil(0f).toInt()
        width = ceil(0f).toInt()

        // A null fm means the caller wants only the width.
        if (fm != null) {
            fm.ascent = fontMetrics.ascent
            fm.descent = fontMetrics.descent
            fm.leading = fontMetrics.leading

            // Raises the line only when the box is taller than the font's ascent. With height 0
            // and ascent -20, the test -20 > 0 is false, so the ascent stays -20.
            if (fm.ascent > -measuredHeight) {
                fm.ascent = -measuredHeight
            }
            fm.top = min(fontMetrics.top, fm.ascent)
            fm.bottom = max(fontMetrics.bottom, fm.descent)
        }
        return measuredWidth
    }
}
