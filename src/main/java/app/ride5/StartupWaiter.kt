/*
 * Calls restoreRideState on the active ride session and finishes once that call returns.
 */
package app.ride5

import kotlinx.coroutines.CoroutineScope

class StartupWaiter(val owner: DashboardViewModel) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        owner.activeRideSession.restoreRideState()
    }
}
