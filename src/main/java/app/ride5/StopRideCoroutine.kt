package app.ride5

import kotlinx.coroutines.flow.update

class StopRideCoroutine internal constructor(
    private val includeEndLocation: Boolean,
    private val target: RideDashboardViewModel,
    private val forceFinishOnProtocol: Boolean
) {
    suspend fun run() {
        // Without an end location, the ride is unpaused before the session stops.
        if (!includeEndLocation) {
            target.sessionController.setPaused(false)
        }

        target.sessionController.stopRideSession(allowNavStopWhenNotRiding = forceFinishOnProtocol)
            .onFailure { error ->
                target.sessionController.setPaused(false)
                target.handleError(error)
                // onFailure is inline, so this return exits run and skips every later step.
                return
            }
        if (!includeEndLocation) {
            target.mutableState.update { it.copy(isRideActionPending = false) }
            target.postureCalibrationChoiceRequired = false
            return
        }

        // With an end location, the ride continues after stopping, and the pending flag clears on
        // either outcome.
        target.sessionController.continueRide()
            .onSuccess {
                target.mutableState.update { it.copy(isRideActionPending = false) }
            }
            .onFailure { error ->
                target.mutableState.update {
                    it.copy(
                        isRideActionPending = false,
                        errorMessage = error.message ?: "继续骑行失败"
                    )
                }
            }
        target.postureCalibrationChoiceRequired = false
    }
}
