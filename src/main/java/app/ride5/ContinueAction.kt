/*
 * Clears the session's auto-pause flag and does not touch mutableState, so isActionInProgress is
 * left unchanged.
 */
package app.ride5

import kotlinx.coroutines.CoroutineScope

internal class ContinueAction(
    private val owner: RideDashboardViewModel
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        owner.activeRideSession.setAutoPaused(false)
    }
}
