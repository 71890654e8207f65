package app.ride5

/** One point of a dashboard chart: a value at a moment, in milliseconds since the epoch. */
data class TimeSeriesPoint(
    val timeMs: Long,
    val value: Float,
)
