/*
 * Merges the controller's metrics, connection and activity flows with the ride stats store into
 * MetricsUiInput values and passes each one to onMetricsInput.
 */
package app.ride5

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.combine

class RideSyncCoroutine internal constructor(
    private val owner: RideDashboardViewModel
) {
    suspend fun run(scope: CoroutineScope) {
        // Emits once all four flows have a value, then again on any change; collect suspends for
        // as long as the flows run.
        combine(
            owner.sessionController.metricsProvider,
            owner.sessionController.connectionStateProvider,
            owner.sessionController.rideActivityFlow,
            owner.rideStatsStore.state
        ) { metrics, connectionState, sessionState, navStats ->
            MetricsUiInput(metrics, connectionState, sessionState, navStats)
        }.collect { input ->
            owner.onMetricsInput(input)
        }
    }
}
