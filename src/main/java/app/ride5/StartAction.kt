/*
 * Starts a ride through the session and clears the in-progress flag on either outcome.
 */
package app.ride5

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update

internal class StartAction(
    private val owner: RideDashboardViewModel
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        owner.activeRideSession.startRide(true, null, null, false)
            .onSuccess {
                owner.mutableState.update {
                    it.copy(isActionInProgress = false)
                }
            }
            .onFailure {
                owner.mutableState.update {
                    // The exception is ignored here, and the user always sees the same fixed
                    // start-failure message.
                    it.copy(isActionInProgress = false, error = "开始骑行失败，请稍后重试")
                }
            }
    }
}
