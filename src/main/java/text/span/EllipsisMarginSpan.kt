/*
 * A leading-margin span that takes no margin and acts only on an ellipsized last line. There it
 * shifts the canvas right by the sum of the two ellipsis offsets returned by the textlayout
 * helpers.
 */
package text.span

import android.graphics.Canvas
import android.graphics.Paint
import android.text.Layout
import android.text.style.LeadingMarginSpan
import textlayout.getEllipsisOffsetLeft
import textlayout.getEllipsisOffsetRight

public class EllipsisMarginSpan : LeadingMarginSpan {

    override fun getLeadingMargin(first: Boolean): Int {
        return 0
    }

    override fun drawLeadingMargin(
        canvas: Canvas?,
        paint: Paint?,
        x: Int,
        dir: Int,
        top: Int,
        baseline: Int,
        bottom: Int,
        text: CharSequence?,
        start: Int,
        end: Int,
        first: Boolean,
        layout: Layout?,
    ) {
        if (layout == null || paint == null) return
        val line = layout.getLineForOffset(start)
        // Lines before the last are left alone, and so is the last line when nothing was
        // ellipsized.
        if (line != layout.lineCount - 1) return
        if (layout.getEllipsisCount(line) <= 0) return

        val ellipsisLeft = layout.getEllipsisOffsetLeft(line, paint)
        val ellipsisRight = layout.getEllipsisOffsetRight(line, paint)
        val ellipsisWidth = ellipsisLeft + ellipsisRight
        // A zero width skips the translate. The shift is not undone here, so it applies to
        // whatever is drawn on this canvas next.
        if (ellipsisWidth != 0f) {
            canvas!!.translate(ellipsisWidth, 0f)
        }
    }

}
