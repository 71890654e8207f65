/*
 * After a five-second wait, clears the pending-resume flag only if a ride is still in progress.
 */
package app.ride6

import app.map.TrackingController
import kotlinx.coroutines.delay

internal suspend fun RideViewModel.scheduleDelayedPauseReset() {
    delay(5_000L)
    val shouldResetPauseStatus = resumePending && RideUiUtils.isRideInProgress(_uiState.value.control)
    if (!shouldResetPauseStatus) return
    resumePending = false
    // Cruise follow is switched back on only when a map view exists.
    if (mapView != null) TrackingController.cruiseFollow = true
}
