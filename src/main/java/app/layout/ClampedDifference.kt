/*
 * Measures the first distance minus the second, floored at zero, for each of the four distance
 * queries. Each query asks both measures the same question with the same arguments. Equality, hash
 * and text all follow the ordered pair, so swapping first and second gives a different value.
 */
package app.layout

import app.unit.Density
import app.unit.LayoutDirection

internal class ClampedDifference(val first: DistanceMeasure, val second: DistanceMeasure) :
    DistanceMeasure {
    override fun distance(density: Density, layoutDirection: LayoutDirection): Int {
        return (first.distance(density, layoutDirection) -
                second.distance(density, layoutDirection)).let {
                    // Negative results clamp to zero: with first 10 and second 15, the difference
                    // -5 becomes 0.
                    if (it < 0) 0 else it
                }
    }

    override fun intrinsicDistance(density: Density): Int {
        return (first.intrinsicDistance(density) -
                second.intrinsicDistance(density)).let {
                    if (it < 0) 0 else it
                }
    }

    override fun maxIntrinsicDistance(density: Density): Int {
        return (first.maxIntrinsicDistance(density) -
                second.maxIntrinsicDistance(density)).let {
                    if (it < 0) 0 else it
                }
    }

    override fun minIntrinsicDistance(density: Density, layoutDirection: LayoutDirection): Int {
        return (first.minIntrinsicDistance(density, layoutDirection) -
                second.minIntrinsicDistance(density, layoutDirection)).let {
                    if (it < 0) 0 else it
                }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ClampedDifference) return false

        return other.first == first && other.second == second
    }

    override fun hashCode(): Int {
        // Combines both hashes in order, consistent with equals comparing first and second.
        var result = first.hashCode()
        result = 31 * result + second.hashCode()
        return result
    }

    override fun toString(): String {
        return "($first - $second)"
    }
}
