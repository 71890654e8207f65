package app.ride.metrics

/** Scores shown for a ride, each 0–100 or null when not known yet. */
data class MetricResult(
    val postureScore: Double?,
    val paceScore: Double?,
    val totalScore: Double?,
)
