package codes

import kotlin.math.abs
import kotlin.math.tan

/**
 * Slope classes and posture fit used by RideTracker's scoring. A slope class is the device's slope
 * level: 0 flat, 1–3 uphill and 4–6 downhill at about 5, 10 and 15 % (RideTracker turns the levels
 * into ±5/10/15 the same way). Posture codes are StatusLabels' keys: 0–8 on a flat-bar bike, 16–25
 * on a drop-bar (road) bike.
 */
object RideCodes {
    /** Every slope class [codeOf] can give. */
    @JvmField
    val codes: Set<Int> = (0 until 7).toSet()

    /**
     * Slope class of a realtime slope angle in degrees, read with the sign RideTracker uses for the
     * grade (the negated angle), e.g. -4° is about +7 %, class 1; null for a missing or non-finite
     * angle. Class borders lie halfway between the 5 % steps.
     */
    @JvmStatic
    fun codeOf(slopeDegrees: Float?): Int? {
        if (slopeDegrees == null || !slopeDegrees.isFinite()) return null
        val grade = tan(Math.toRadians(-slopeDegrees.toDouble())) * 100.0
        val level = when {
            abs(grade) < 2.5 -> 0
            abs(grade) < 7.5 -> 1
            abs(grade) < 12.5 -> 2
            else -> 3
        }
        return if (grade < 0 && level > 0) level + 3 else level
    }

    /**
     * Whether [posture] suits a window of slope class [slopeClass] on a bike of [vehicleType]
     * (0 road, 1 mountain) at a mean speed of [meanSpeedKmh]. The error postures never do, and
     * neither does a posture of the other bike's family.
     */
    @JvmStatic
    fun isCompatible(posture: Int, slopeClass: Int, vehicleType: Int, meanSpeedKmh: Double): Boolean {
        if (posture in ERROR_POSTURES) return false
        if ((posture >= 16) != (vehicleType == 0)) return false
        return when (slopeClass) {
            0 -> posture in FLAT_POSTURES || (posture in SPRINT_POSTURES && meanSpeedKmh >= SPRINT_SPEED_KMH)
            in 1 until 4 -> posture in CLIMB_POSTURES
            in 4 until 7 -> posture in DESCENT_POSTURES
            else -> false
        }
    }

    // 肘关节超伸错误 and 重心压制错误.
    private val ERROR_POSTURES = setOf(1, 7, 8, 17, 22, 25)
    // 平路骑行; 横把, 上把 and 下把正常骑行.
    private val FLAT_POSTURES = setOf(2, 18, 19, 20)
    // 站立摇车 and 下把冲刺骑行 fit flat ground only as a sprint.
    private val SPRINT_POSTURES = setOf(6, 21, 24)
    // 坐着上坡, 站立, 站立摇车; 横把 and 上把 on a climb.
    private val CLIMB_POSTURES = setOf(3, 5, 6, 18, 19, 23, 24)
    // 坐着下坡; 下把正常骑行.
    private val DESCENT_POSTURES = setOf(4, 20)
    // Above the flat-ground target speed (20 km/h) by a clear margin.
    private const val SPRINT_SPEED_KMH = 25.0
}
