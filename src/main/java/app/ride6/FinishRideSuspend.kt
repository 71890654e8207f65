/*
 * Finishes an active ride and decides what the screen does next. It reads the stats store's
 * snapshot, samples and distances, logs a ride summary, and builds a FinishRideRequest. It submits
 * that request through the active ride session. The submit result, together with the session's
 * current device state on failure, then chooses between stopping the ride, resetting it as saved,
 * or restoring the controls so the user can retry.
 */
package app.ride6

import app.log.RideSummaryLog
import app.ride2.DeviceState
import app.ride2.PolylineEncoder
import com.valvivio.novuto.core.network.dto.FinishRideRequest
import kotlinx.coroutines.flow.update

internal class FinishRideSuspend(
    private val viewModel: RideViewModel,
    private val gpsSignalLost: Boolean
) {
    suspend fun run() {
        val snapshot = viewModel.rideStatsStore.getState()
        // Filtered samples are preferred; if that list is empty the raw samples are used instead.
        // If both are empty, trackPointCount is 0 and every start and end coordinate is null.
        val routeSamples = viewModel.rideStatsStore.getFilteredSamples().ifEmpty {
            viewModel.rideStatsStore.getRawSamples()
        }
        val activeRideSession = viewModel.activeRideSession
        val metrics = activeRideSession.computeMetrics()
        // The factor 3.6 is the m/s-to-km/h conversion, so 5.0 becomes 18.0.
        val averageSpeedKmh = viewModel.rideStatsStore.getAverageSpeed() * 3.6
        val rawSamples = viewModel.rideStatsStore.getRawSamples()
        val filteredDistance = viewModel.rideStatsStore.getDistance()
        val rawDistance = viewModel.rideStatsStore.getTotalDistance()
        val routePlan = viewModel.gpsOffset.snapshot()
        // The summary is logged before submission, so it is recorded even when the submit fails.
        viewModel.flowLogger.log(
            RideSummaryLog.build(
                "finishActiveRide",
                snapshot.distanceMeters,
                filteredDistance,
                rawDistance,
                snapshot.elapsedSecs,
                averageSpeedKmh,
                rawSamples,
                routeSamples,
                routePlan
            )
        )
        val finishRequest = FinishRideRequest(
            activeDurationSec = snapshot.elapsedSecs,
            distanceM = snapshot.distanceMeters,
            avgSpeedKmh = averageSpeedKmh,
            maxSpeedKmh = snapshot.maxSpeedKmh,
            caloriesKcal = snapshot.caloriesKcal,
            trackPolyline = PolylineEncoder.buildPolyline(
                distanceMeters = snapshot.distanceMeters,
                durationSeconds = snapshot.elapsedSecs,
                samples = routeSamples
            ),
            trackPointCount = routeSamples.size,
            startLat = routeSamples.firstOrNull()?.latitude,
            startLng = routeSamples.firstOrNull()?.longitude,
            endLat = routeSamples.lastOrNull()?.latitude,
            endLng = routeSamples.lastOrNull()?.longitude,
            isInterrupted = gpsSignalLost,
            isTimeout = gpsSignalLost,
            compositeScore = metrics.totalScore,
            paceScore = metrics.paceScore,
            postureScore = metrics.postureScore
        )
        // onFinishRideSynced is handed to the session as the options callback; when it runs is up
        // to submitFinishRide.
        val result = activeRideSession.submitFinishRide(
            request = finishRequest,
            options = { viewModel.onFinishRideSynced() }
        )
        val error = result.exceptionOrNull()
        if (error == null) {
            // When the signal was lost, stopRide(true) is called in place of the reset-and-saved
            // path.
            if (gpsSignalLost) {
                viewModel.stopRide(true)
            } else {
                viewModel.resetRide()
                viewModel.uiState.update {
                    it.copy(saved = true)
                }
            }
        } else {
            viewModel.flowLogger.log("停止骑行 | 结束失败 | ${error.message}")
            val rideStateValue = viewModel.activeRideSession.rideActivityFlow.value
            // On failure, the session's own state is checked. FINISHED_PENDING_SYNC, FINISHED and
            // IDLE are treated exactly like a successful finish.
            when (rideStateValue) {
                DeviceState.FINISHED_PENDING_SYNC,
                DeviceState.FINISHED,
                DeviceState.IDLE -> {
                    if (gpsSignalLost) {
                        viewModel.stopRide(true)
                    } else {
                        viewModel.resetRide()
                        viewModel.uiState.update {
                            it.copy(saved = true)
                        }
                    }
                }

                else -> {
                    // Any other state restores the controls: PAUSED maps to PAUSED, and ACTIVE or
                    // anything else maps to ACTIVE. The error text and finishRetryPending are then
                    // set so the user can end the ride again.
                    val restoreStatus = when (rideStateValue) {
                        DeviceState.ACTIVE -> RideStatus.ACTIVE
                        DeviceState.PAUSED -> RideStatus.PAUSED
                        else -> RideStatus.ACTIVE
                    }
                    viewModel.uiState.update {
                        it.copy(
                            error = "结束骑行失败，请稍后再次结束",
                            control = restoreStatus,
                            finishRetryPending = true,
                        )
                    }
                }
            }
        }
    }
}
