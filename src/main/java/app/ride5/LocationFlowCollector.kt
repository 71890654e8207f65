/*
 * Collects the active session's device info and hands each value to the dashboard collector's
 * device branch.
 */
package app.ride5

import kotlinx.coroutines.CoroutineScope

class LocationFlowCollector(val owner: DashboardViewModel) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        owner.activeRideSession.deviceInfoState.collect(DashboardFlowCollector(owner, 3))
    }
}
