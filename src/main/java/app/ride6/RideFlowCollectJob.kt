/*
 * Feeds every ride stats store emission to a type-1 collector.
 */
package app.ride6

internal class RideFlowCollectJob(private val viewModel: RideViewModel) {
    suspend fun run() {
        viewModel.rideStatsStore.state.collect(RideStateCollector(viewModel, 1))
    }
}
