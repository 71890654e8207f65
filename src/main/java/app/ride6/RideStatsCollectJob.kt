/*
 * Forwards each ride activity device state to a type-0 collector.
 */
package app.ride6

internal class RideStatsCollectJob(private val viewModel: RideViewModel) {
    suspend fun run() {
        // 收集设备状态数据流
        viewModel.activeRideSession.rideActivityFlow.collect(RideStateCollector(viewModel, 0))
    }
}
