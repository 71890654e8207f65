package app.ride5

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update

internal class PauseAction(
    private val owner: RideDashboardViewModel
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        // Auto-pause is set before the device call and undone on failure, so it stays set only if
        // pauseRide succeeds.
        owner.activeRideSession.setAutoPaused(true)
        owner.activeRideSession.pauseRide()
            .onSuccess {
                owner.mutableState.update { it.copy(isActionInProgress = false) }
                // Only called after a successful pause.
                owner.markSaving()
            }.onFailure { e ->
                owner.activeRideSession.setAutoPaused(false)
                owner.mutableState.update {
                    it.copy(isActionInProgress = false, error = e.message ?: "暂停骑行失败")
                }
            }
    }
}
