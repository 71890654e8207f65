/*
 * Routes connection state emissions to a type-2 collector for calibration handling.
 */
package app.ride6

internal class RideTelemetryCollectJob(private val viewModel: RideViewModel) {
    suspend fun run() {
        viewModel.activeRideSession.connectionStateProvider.collect(RideStateCollector(viewModel, 2))
    }
}
