/*
 * Positions content by delegating to the vertical alignment over the range from 0 to size. The
 * layout direction is ignored, since vertical placement does not depend on it. Two instances are
 * equal when their alignments are equal.
 */
package app.layout

import app.ble.rules.VerticalAlignment
import app.coord.CoordConverter
import app.unit.LayoutDirection

internal class VerticalCrossAxisAlignment(
    val verticalAlignment: VerticalAlignment
) : CoordConverter() {
    override fun calculatePosition(size: Int, layoutDirection: LayoutDirection): Int {
        return verticalAlignment.align(0, size)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is VerticalCrossAxisAlignment) return false

        if (verticalAlignment != other.verticalAlignment) return false

        return true
    }

    override fun hashCode(): Int {
        return verticalAlignment.bias.hashCode()
    }

    override fun toString(): String {
        return "VerticalCrossAxisAlignment(vertical=$verticalAlignment)"
    }
}
