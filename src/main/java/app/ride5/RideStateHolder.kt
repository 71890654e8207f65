package app.ride5

import app.pending.PendingTask
import app.time.TimeProvider

/**
 * Holds at most one PendingTask, null while nothing is pending.
 */
internal class RideStateHolder(
    timeProvider: TimeProvider,
) {
    private var pendingTask: PendingTask? = null
    private val lock = Any()
}
