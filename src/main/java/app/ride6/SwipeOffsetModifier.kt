/*
 * Rounds a fixed float offset to whole pixels and ignores the density; for example, 12.5 and -3.4
 * become IntOffset(13, -3).
 */
package app.ride6

import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import kotlin.math.roundToInt

class SwipeOffsetModifier(
    val offsetX: Float,
    val offsetY: Float
) : (Density) -> IntOffset {
    override fun invoke(density: Density): IntOffset {
        return IntOffset(offsetX.roundToInt(), offsetY.roundToInt())
    }
}
