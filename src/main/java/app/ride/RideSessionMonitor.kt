package app.ride

import app.live.LiveRideState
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
        LiveRideState(status, metrics.speedKmh, System.currentTimeMillis())
    }.stateIn(scope, SharingStarted.Eagerly, LiveRideState())
}
