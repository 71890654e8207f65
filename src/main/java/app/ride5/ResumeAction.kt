/*
 * Asks the session to resume the ride, then clears the in-progress flag whether or not that
 * succeeds.
 */
package app.ride5

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update

internal class ResumeAction(
    private val owner: RideDashboardViewModel
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        owner.activeRideSession.resumeRide()
            .onSuccess {
                owner.mutableState.update { it.copy(isActionInProgress = false) }
            }.onFailure { e ->
                owner.mutableState.update {
                    // On failure the exception's own message is shown when it has one, otherwise a
                    // fixed resume-failure message.
                    it.copy(isActionInProgress = false, error = e.message ?: "继续骑行失败")
                }
            }
    }
}
