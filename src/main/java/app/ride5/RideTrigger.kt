package app.ride5

/** What caused a dashboard log entry: a metrics update or a GPS fix. */
enum class RideTrigger {
    METRICS,
    GPS,
}
