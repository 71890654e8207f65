package app.ride6

/**
 * Coroutine body that sends every repository release event to the view model through a
 * RideStateCollector.
 */
class ReleaseCollector(
    val viewModel: RideViewModel,
) {
    suspend fun run() {
        val viewModel = this.viewModel
        val releaseEvents = viewModel.repository.releaseEvents
        val collector = RideStateCollector(viewModel, 5)
        // Collecting never completes normally
        releaseEvents.collect(collector)
    }
}
