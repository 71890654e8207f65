package app.ride5

import app.ride.metrics.MetricResult
import app.time.TimeProvider

/**
 * Shared between the ride session controller and the GPS stats tracker: the controller installs
 * [metricsProvider] for the current scores, and [accelerationProvider] turns a speed (km/h) at a
 * time (ms) into an acceleration for the dashboard log. Both are null until set, and are read and
 * written under [lock].
 */
class RideStateHolder(
    timeProvider: TimeProvider,
) {
    val lock = Any()
    var metricsProvider: (() -> MetricResult)? = null
    var accelerationProvider: ((Double, Long) -> Double)? = null
}
