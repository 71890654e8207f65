/*
 * Adds one to the owner's rideStartTime every second and republishes the formatted value as the
 * elapsed text, until the scope is cancelled.
 */
package app.ride5

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import app.ride5.RideUtilsKt.formatDuration

internal class TickLoop(
    private val owner: RideDashboardViewModel
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        while (scope.isActive) {
            // Cancellation during the wait ends the loop at once, because delay throws
            // CancellationException.
            delay(1000)
            // After three ticks the counter is three higher than when the loop began.
            owner.rideStartTime++
            owner.mutableState.update {
                it.copy(elapsed = formatDuration(RideDashboardViewModel.durationFormatter, owner.rideStartTime))
            }
        }
    }
}
