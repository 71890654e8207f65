package app.ride6

/**
 * Coroutine body that sends every repository gesture event to the view model through a
 * RideStateCollector.
 */
class GestureCollector(
    val viewModel: RideViewModel,
) {
    suspend fun run() {
        val viewModel = this.viewModel
        val gestureEvents = viewModel.repository.gestureEvents
        val collector = RideStateCollector(viewModel, 4)
        // Collecting never completes normally
        gestureEvents.collect(collector)
    }
}
