package app.ride5

/** Speed-sample arithmetic shared by RideTracker and the dashboard. */
object SampleMath {
    /**
     * Acceleration in m/s² between two speeds in km/h sampled at the given milliseconds, e.g. 18
     * then 21.6 km/h one second apart give 1.0; null when the time does not move forward.
     */
    @JvmStatic
    fun interpolate(previousKmh: Float, previousAtMs: Long, currentKmh: Float, currentAtMs: Long): Float? {
        val elapsedMs = currentAtMs - previousAtMs
        if (elapsedMs <= 0L) return null
        return (currentKmh - previousKmh) / 3.6f / (elapsedMs / 1000f)
    }

    /**
     * The speed to show after [shownKmh] for a new reading of [readingKmh]: a zero reading (or a
     * start from zero) shows at once, any other moves the shown speed halfway to the reading, e.g.
     * 20 then 30 km/h shows 25.
     */
    @JvmStatic
    fun displaySpeed(shownKmh: Float, readingKmh: Float): Float =
        if (readingKmh <= 0f || shownKmh <= 0f) readingKmh else shownKmh + (readingKmh - shownKmh) * 0.5f
}
