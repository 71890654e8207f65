package app.camera.state

/** Small clamps of the ride screen's mileage and dock arithmetic. */
object MathUtils {
    /** Negative values count as 0, e.g. -12.5 gives 0.0. */
    @JvmStatic
    fun clampNonNegative(value: Double): Double = if (value < 0.0) 0.0 else value

    /** [value] kept within 0..[limit] (a negative limit counts as 0). */
    @JvmStatic
    fun clampRange(value: Float, limit: Float): Float = value.coerceIn(0f, limit.coerceAtLeast(0f))

    /** [target] kept between [bound] and [other], whichever order they come in. */
    @JvmStatic
    fun computeOffset(target: Float, bound: Float, other: Float): Float = target.coerceIn(minOf(bound, other), maxOf(bound, other))
}
