package app.camera.state

/** Small clamps of the ride screen's mileage and dock arithmetic. */
object MathUtils {
    /** Negative values count as 0, e.g. -12.5 gives 0.0. */
    @JvmStatic
    fun clampNonNegative(value: Double): Double = if (value < 0.0) 0.0 else value
}
