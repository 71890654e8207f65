/*
 * Collects the embedded ride navigator's event channel with an EventCollector bound to the view
 * model, suspending while collection runs.
 */
package app.ride6

import app.calibration.EventCollector
import kotlinx.coroutines.CoroutineScope

internal class RideStateCollector2(
    private val viewModel: RideViewModel
) {
    suspend fun CoroutineScope.invoke() {
        viewModel.embeddedRideNavigator.eventChannel.collect(EventCollector<Any>(viewModel, 1))
    }
}
