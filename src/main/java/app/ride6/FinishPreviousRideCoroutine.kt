/*
 * Ends a leftover ride. It starts cleanup of the previous ride, builds a summary from the stats
 * store and logs it, then submits a finish request. On success it resets the ride state; on
 * failure it sends the user back to the unfinished-ride choice. Every figure comes from the stats
 * store, and the request's validity flags depend on distance alone.
 */
package app.ride6

import androidx.lifecycle.viewModelScope
import app.log.RideSummaryLog
import app.ride2.PolylineEncoder
import com.valvivio.novuto.core.network.dto.FinishRideRequest
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class FinishPreviousRideCoroutine(private val owner: RideViewModel) {
    suspend fun run() {
        // UNDISPATCHED runs the cleanup on the caller's thread until its first suspension, so it
        // begins before the summary is read; after that it continues independently in
        // viewModelScope.
        owner.viewModelScope.launch(start = CoroutineStart.UNDISPATCHED) {
            launchPreviousRideCleanup(owner)
        }
        val s=owner.rideStatsStore
            val rideState = s.getState()
            val filtered = s.getFilteredSamples()
            // Filtered samples are preferred. When filtering leaves none, the raw samples supply
            // the polyline, the point count and the start and end coordinates.
            val samples = filtered.ifEmpty { s.getRawSamples() }
            // A ride under 500 metres is still submitted but is marked neither valid for stats nor
            // to be kept; for example, 499 m gives false for both flags.
            val hasMinLatLng = rideState.distanceMeters >= 500
            val scores = owner.activeRideSession.computeMetrics()
            // m/s to km/h
            val avgSpeedKmh = s.getAverageSpeed() * 3.6
            val rawSamplesSummary = s.getRawSamples()
            val distance = s.getDistance()
            val totalDistanceConverter= s.getTotalDistance()
            val offsetSnapshot = owner.gpsOffset.snapshot()
            val repairedSamples = RideSummaryLog.build(
                "finishPreviousRide", rideState.distanceMeters, distance, totalDistanceConverter,
                rideState.elapsedSecs, avgSpeedKmh, rawSamplesSummary, samples, offsetSnapshot)
            owner.flowLogger.log(repairedSamples)
            val request = FinishRideRequest(
                activeDurationSec = rideState.elapsedSecs,
                distanceM = rideState.distanceMeters,
                avgSpeedKmh = s.getAverageSpeed() * 3.6,
                maxSpeedKmh = rideState.maxSpeedKmh,
                caloriesKcal = rideState.caloriesKcal,
                trackPolyline = PolylineEncoder.buildPolyline(rideState.distanceMeters, rideState.elapsedSecs, samples),
                trackPointCount = samples.size,
                startLat = samples.firstOrNull()?.latitude,
                startLng = samples.firstOrNull()?.longitude,
                endLat = samples.lastOrNull()?.latitude,
                endLng = samples.lastOrNull()?.longitude,
                validForStats = hasMinLatLng,
                keepRecord = hasMinLatLng,
                compositeScore = scores.totalScore,
                paceScore = scores.paceScore,
                postureScore = scores.postureScore,
            )
            // On success the pending ride is discarded, a manual start is armed and the ride is
            // reset. On failure the server message, or a fallback text, is shown together with the
            // unfinished-ride choice.
            val result = owner.activeRideSession.submitFinishRide(request) { }
            result.fold(
                onSuccess = {
                    owner.rideState = null
                    owner.pendingRideRecord = null
                    owner.manualStart = true
                    owner.resetRide()
                    owner.uiState.update { it.copy(endingPreviousRide = false) }
                },
                onFailure = { error ->
                    owner.uiState.update {
                        it.copy(
                            error = error.message ?: "结束旧骑行失败",
                            unfinishedRideChoiceRequired = true,
                            endingPreviousRide = false,
                        )
                    }
                },
            )
        }
}
