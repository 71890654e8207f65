/*
 * Submits a finish-ride request and sets the dashboard state from the outcome. Success takes the
 * closing path: it saves the ride record from stop-time values when allowResumeOnFailure is set,
 * resets the ride stats store, then marks the ride closed. A failure takes the same path while the
 * ride activity is already finished, pending sync or idle. Any other failure leaves the ride open
 * with a retry flag and an error message.
 */
package app.ride5

import app.ride2.DeviceState
import app.map.LocationSample
import app.ride6.FreeRideSnapshot
import com.valvivio.novuto.core.network.dto.FinishRideRequest
import kotlinx.coroutines.flow.update

class FinishRideCoroutine internal constructor(
    private val target: RideDashboardViewModel,
    private val request: FinishRideRequest,
    private val allowResumeOnFailure: Boolean,
    private val stoppedAtMillis: Long,
    private val stoppedDistanceKm: Double,
    private val stoppedNavStats: FreeRideSnapshot,
    private val stoppedRoute: List<LocationSample>
) {
    suspend fun run() {
        // Progress updates are forwarded to the view model while the request runs.
        val finishSync = target.sessionController.submitFinishRide(request) { target.onFinishRideProgress(it) }
        finishSync.exceptionOrNull()?.let { error ->
            if (target.sessionController.rideActivityFlow.value in listOf(
                    DeviceState.FINISHED_PENDING_SYNC,
                    DeviceState.FINISHED,
                    DeviceState.IDLE
                )
            ) {
                // Saves the ride record with the values captured at stop time, and only when the
                // caller keeps it.
                if (allowResumeOnFailure) {
                    target.saveRideRecord(
                        stoppedAtMillis,
                        stoppedDistanceKm,
                        stoppedNavStats,
                        stoppedRoute
                    )
                }
                target.rideStatsStore.reset()
                markUploadDone()
                return
            }
            // Clears the finishing flag and sets finishRetryPending so that finishing can be tried
            // again.
            target.mutableState.update {
                it.copy(
                    isFinishing = false,
                    finishRetryPending = true,
                    error = "结束骑行失败，请稍后再次结束"
                )
            }
            return
        }
        if (allowResumeOnFailure) {
            target.saveRideRecord(
                stoppedAtMillis,
                stoppedDistanceKm,
                stoppedNavStats,
                stoppedRoute
            )
        }
        target.rideStatsStore.reset()
        markUploadDone()
    }

    private fun markUploadDone() {
        target.mutableState.update { it.copy(isFinishing = false, rideClosed = true) }
    }
}
