package app.navigation

import kotlin.math.max

/**
 * The distance of a route ride while AMap guides it: from the first progress event on, the metres
 * AMap counts as ridden (drops of its remaining distance, [offsetMeters]) replace the GPS metres
 * counted since then ([gpsBaseline]); [frozenOffsetMeters] keeps the bias of earlier segments.
 */
class MileageOffsetTracker {
    var gpsBaseline: Double? = null
    var lastPathLength: Int? = null
    var lastRemain: Int? = null
    var offsetMeters = 0.0
    var frozenOffsetMeters = 0.0

    /** The bias to add to the GPS distance [gpsDistance]; without a baseline only the frozen part. */
    fun computeOffset(gpsDistance: Double): Double {
        val baseline = gpsBaseline ?: return frozenOffsetMeters
        return frozenOffsetMeters + offsetMeters - max(0.0, gpsDistance - baseline)
    }

    internal fun snapshot(): RouteSnapshot =
        RouteSnapshot(gpsBaseline != null, lastPathLength, lastRemain, offsetMeters, gpsBaseline, frozenOffsetMeters)

    fun reset() {
        gpsBaseline = null
        lastPathLength = null
        lastRemain = null
        offsetMeters = 0.0
        frozenOffsetMeters = 0.0
    }
}
