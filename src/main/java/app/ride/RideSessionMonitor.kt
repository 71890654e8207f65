package app.ride

import app.live.LiveRideState
import app.ride2.DeviceState
import app.ride2.RideSessionController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

/** Watches the ride session controller and folds its state and metrics into one live state. */
class RideSessionMonitor(
    sessionController: RideSessionController,
    scope: CoroutineScope,
) {
    val liveState: StateFlow<LiveRideState> = combine(
        sessionController.rideActivityFlow,
        sessionController.metricsProvider,
    ) { status, metrics ->
        // A ride not under way stands still, whatever speed was last measured (as the dashboard shows it).
        LiveRideState(status, if (status == DeviceState.ACTIVE) metrics.speedKmh else 0.0, System.currentTimeMillis())
    }.stateIn(scope, SharingStarted.Eagerly, LiveRideState())
}
