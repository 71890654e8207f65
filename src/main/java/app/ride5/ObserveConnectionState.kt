/*
 * Pairs the latest connection state with the latest ride activity and sends each pair to the
 * dashboard's chart-state branch.
 */
package app.ride5

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.combine

class ObserveConnectionState(val owner: DashboardViewModel) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val activeRideSession = owner.activeRideSession
        // combine emits only once both flows have a value, then again whenever either one changes.
        combine(
            activeRideSession.connectionStateProvider,
            activeRideSession.rideActivityFlow
        ) { connection, sessionState -> connection to sessionState }
            .collect(DashboardFlowCollector(owner, 0))
    }
}
