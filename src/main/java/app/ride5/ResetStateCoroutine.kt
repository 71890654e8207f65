/*
 * Pauses the ride through the session controller; a failure goes to handleError, and a success
 * only clears isActionInProgress.
 */
package app.ride5

import kotlinx.coroutines.flow.update

class ResetStateCoroutine internal constructor(
    private val owner: RideDashboardViewModel
) {
    suspend fun run() {
        owner.sessionController.pauseRide()
            .onFailure(owner::handleError)
            .onSuccess {
                owner.mutableState.update { ridingState ->
                    ridingState.copy(isActionInProgress = false)
                }
            }
    }
}
