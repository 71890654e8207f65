/*
 * Starts a ride through the active session, optionally resetting posture calibration for a named
 * route first. Success marks the UI active with fresh stats, updates the foreground service and
 * calls the success callback. Failure clears the GPS offset, the off-route target and the stats,
 * returns the UI to ready-to-start, updates the service and calls the failure callback with a
 * message.
 */
package app.ride6

import app.ride.posture.RideStartRejectedException as ConnectionRequiredException
import posture.calibration.PostureCalibrationException
import kotlinx.coroutines.flow.update

class StartRideCoroutine(
    private val allowRetry: Boolean,
    private val routeName: String?,
    private val owner: RideViewModel,
    private val flagOne: Boolean,
    private val flagTwo: Boolean,
    private val onSuccess: (() -> Unit)?,
    private val onFailure: ((String) -> Unit)?
) {
    suspend fun run() {
        // Calibration is reset only when retry is allowed and a route name is given.
        if (allowRetry) {
            routeName?.let { owner.postureCalibrator.resetCalibration(it) }
        }
        // Route kind and id come from the pending route request and are null when no request is
        // pending.
        val result = owner.activeRideSession.startRide(flagOne, owner.pendingRouteRequest?.routeKind, owner.pendingRouteRequest?.routeId, flagTwo)
        result.fold(
            onSuccess = {
                owner.uiState.update { it.copy(stats = owner.rideStatsStore.getState(), control = RideStatus.ACTIVE) }
                owner.updateForegroundService()
                onSuccess?.invoke()
            },
            onFailure = { error ->
                // Clear the GPS offset state before returning to the ready state
                val offset = owner.gpsOffset
                offset.baseLocation = null
                offset.baseTimestamp = null
                offset.latOffset = 0.0
                offset.lastLocation = null
                offset.lngOffset = 0.0
                owner.offRouteTarget = null
                owner.rideStatsStore.reset()
                owner.uiState.update {
                    // The two rejection types show no error text and instead each set their own
                    // flag that prompts a follow-up choice. Any other error shows its message, or
                    // a fallback text when the message is null.
                    when (error) {
                        is PostureCalibrationException -> it.copy(
                            stats = owner.rideStatsStore.getState(),
                            error = null,
                            control = RideStatus.READY_TO_START,
                            connectionRequiredForCalibration = true,
                        )

                        is ConnectionRequiredException -> it.copy(
                            stats = owner.rideStatsStore.getState(),
                            error = null,
                            control = RideStatus.READY_TO_START,
                            installationCalibrationChoiceRequired = true,
                        )

                        else -> it.copy(
                            stats = owner.rideStatsStore.getState(),
                            error = error.message ?: "开始骑行失败",
                            control = RideStatus.READY_TO_START,
                        )
                    }
                }
                owner.updateForegroundService()
                onFailure?.invoke(error.message ?: "开始骑行失败")
            },
        )
    }
}
