package app.ride6

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive

/** Refreshes the ride statistics in the UI state once per second while a ride is active or paused. */
internal suspend fun CoroutineScope.connectionStatusContinuation(owner: RideViewModel) {
    while (isActive) {
        delay(1000)
        owner.uiState.update { current ->
            if (current.control == RideStatus.ACTIVE || current.control == RideStatus.PAUSED) {
                current.copy(stats = owner.rideStatsStore.currentState())
            } else {
                current
            }
        }
    }
}
