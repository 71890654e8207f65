package app.live

import app.ride.RideSessionMonitor
import kotlinx.coroutines.flow.Flow

/** The ride session's live state as a stream. */
class LiveRideSource(private val sessionMonitor: RideSessionMonitor) {
    val states: Flow<LiveRideState> get() = sessionMonitor.liveState
}
