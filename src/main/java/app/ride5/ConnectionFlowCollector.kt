/*
 * Collects the active session's connection state and hands each value to the dashboard collector's
 * connection branch.
 */
package app.ride5

import kotlinx.coroutines.CoroutineScope

class ConnectionFlowCollector(val owner: DashboardViewModel) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        owner.activeRideSession.connectionStateProvider.collect(DashboardFlowCollector(owner, 2))
    }
}
