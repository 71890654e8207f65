/*
 * Pauses the ride, then branches on includeEndLocation. When it is false, auto-pause is cleared
 * first and the work stops after the pause. When it is true, the ride is resumed straight after
 * pausing. Both completed paths clear isActionInProgress and postureCalibrationChoiceRequired.
 */
package app.ride5

import kotlinx.coroutines.flow.update

class StopRideCoroutine internal constructor(
    private val includeEndLocation: Boolean,
    private val target: RideDashboardViewModel,
    private val forceFinishOnProtocol: Boolean
) {
    suspend fun run() {
        if (!includeEndLocation) {
            target.sessionController.setAutoPaused(false)
        }

        target.sessionController.pauseRide()
            .onFailure { error ->
                target.sessionController.setAutoPaused(false)
                target.handleError(error)
                return
            }
        if (!includeEndLocation) {
            target.mutableState.update { it.copy(isActionInProgress = false) }
            target.postureCalibrationChoiceRequired = false
            return
        }

        target.sessionController.resumeRide()
            .onSuccess {
                target.mutableState.update { it.copy(isActionInProgress = false) }
            }
            .onFailure { error ->
                target.mutableState.update {
                    it.copy(
                        isActionInProgress = false,
                        error = error.message ?: "继续骑行失败"
                    )
                }
            }
        target.postureCalibrationChoiceRequired = false
    }
}
