/*
 * Collects ride activity and hands each state to the dashboard collector branch that runs the
 * ticker.
 */
package app.ride5

import kotlinx.coroutines.CoroutineScope

class SessionStatusCollector(val owner: DashboardViewModel) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        owner.activeRideSession.rideActivityFlow.collect(DashboardFlowCollector(owner, 1))
    }
}
